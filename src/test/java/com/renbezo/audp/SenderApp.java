/*
 * Writes a fixed set of files to external storage, creates three tickets on the backend and stores
 * each ticket's entries locally under the ticket name. It then prints one line per ticket and a
 * final READY line, which the parent reads from stdout. File bytes come from content, seeded by
 * the file name, so the parent can rebuild expected bytes without reading the child's files. The
 * test method then keeps the device running so receive requests get answered.
 */
package com.renbezo.audp;

import android.app.Application;
import android.os.Environment;

import app.hashing.HashAndNetUtil;
import net.ellazo.client.RegisterClient;
import net.ellazo.client.TicketCreateClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sending phone of ReceiveJobTest, run in a JVM of its own (ReceiveJobTest starts it with
 * JUnitCore): a logged-in app that holds tickets made as SendFragment makes them, prints their
 * codes and serves them until it is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class SenderApp {
	/** The bytes of a test file: the same for the same name in every JVM. */
	static byte[] content(String name, int size) {
		// String.hashCode and java.util.Random's sequence for a seed are both fixed by the
		// platform, so the same name and size give identical bytes in any JVM.
		byte[] bytes = new byte[size];
		new Random(name.hashCode()).nextBytes(bytes);
		return bytes;
	}

	static File write(File file, int size) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Seeded by the name alone, so the same name gives the same bytes wherever the file
			// sits.
			out.write(content(file.getName(), size));
		}
		return file;
	}

	/**
	 * Entries are absolute paths, and a folder counts as one entry. The recipient is lowercased,
	 * and the ticket name returned by the backend is both the storage key and the printed code.
	 */
	private static String ticket(Application app, String to, File... files) {
		TicketCreateClient.TicketCreateResult result = new TicketCreateClient().createTicket(Prefs.getUuid(app), Prefs.getUsername(app), to, "files for you", true);
		Prefs.StoredData data = new Prefs.StoredData();
		data.fileName = result.ticketName;
		data.userName = to.toLowerCase();
		data.entries = new ArrayList<>();
		for (File file : files)
			data.entries.add(file.getAbsolutePath());
		Prefs.writeStoredData(app, data);
		return result.ticketName;
	}

	@Test
	public void serve() throws Exception {
		Application app = Host.device("sender-device");
		String user = System.getProperty("sender.user"), key = HashAndNetUtil.saltedHashHex(user, "secret1");
		new RegisterClient().register(Prefs.getUuid(app), user, key, user, "android");
		Prefs.saveCredentials(app, user, key);
		Host.launch(AudpActivity.class);

		File root = Environment.getExternalStorageDirectory();
		File folder = new File(root, "folder");
		write(new File(folder, "a.txt"), 150_000);
		write(new File(folder, "sub/b.bin"), 70_000);
		File single = write(new File(root, "c.txt"), 20_000);
		File trip = new File(root, "trip");
		write(new File(trip, "2023/summer/lake.png"), 10_000);
		// sender.big defaults to 64,000,000 bytes, large enough for a cancel to land mid-file.
		File big = write(new File(root, "big.bin"), Integer.getInteger("sender.big", 64_000_000));
		File second = write(new File(root, "second.txt"), 20_000);
		Host.run(3000);
		String to = System.getProperty("sender.to");
		System.out.println("TICKET files " + ticket(app, to, folder, single, trip));
		System.out.println("TICKET two " + ticket(app, to, big, second));
		// Addressed to a different user, so a receive request for it by the parent's user must
		// fail.
		System.out.println("TICKET other " + ticket(app, "someone.else@example.com", single));
		// The sender's uuid comes right after READY, where the parent's reader takes it.
		System.out.println("READY " + Prefs.getUuid(app) + " " + Arrays.asList(user, "sender-device"));
		// Runs sender.seconds, 240 by default, serving requests until the parent kills the
		// process.
		Host.run(1000L * Integer.getInteger("sender.seconds", 240));
	}
}
