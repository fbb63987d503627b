/*
 * Runs a receive between two devices end to end, each in its own JVM. A class setup registers the
 * receiving user with the local backend and starts SenderApp in a child JVM through JUnitCore. A
 * reader thread collects the ticket codes the child prints into a shared map. Each test then
 * launches AudpActivity as the receiver, waits for the green status dot and enters a code from
 * that map. The tests compare downloaded bytes with SenderApp.content, cancel at chosen moments by
 * freezing the child with signals, and check that bad or foreign codes are refused. The child
 * lives for the whole class and is killed in the class teardown.
 */
package com.renbezo.audp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import app.hashing.HashAndNetUtil;
import backend.Backend;
import com.renbezo.audp.broadcast.ReceiveTicketReceiver;
import com.renbezo.audp.broadcast.TaskBroadcasts;
import net.ellazo.client.ApiBase;
import net.ellazo.client.RegisterClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Receive by code between two phones: this JVM receives, SenderApp in a second JVM sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveJobTest {
	/**
	 * The child JVM running SenderApp, shared by all tests and destroyed in stopSender.
	 */
	private static Process sender;
	/**
	 * Filled by the reader thread: ticket label to code, plus "uuid" for the sender's id from the
	 * READY line. It is concurrent because the reader writes while test threads read.
	 */
	private static final Map<String, String> tickets = new ConcurrentHashMap<>();
	/**
	 * receiver is registered here, while senderName is handed to the child as sender.user and
	 * registered there; the confirm dialog is expected to name it.
	 */
	private static final String receiver = BackendJobsTest.newEmail(), senderName = BackendJobsTest.newEmail();
	/**
	 * The same salted hash is used to register and to store credentials in launchReceiver, so the
	 * app presents what the backend holds.
	 */
	private static final String key = HashAndNetUtil.saltedHashHex(receiver, "secret1");
	private Application app;
	private Activity activity;

	@BeforeClass
	public static void startSender() throws Exception {
		// The backend must be up before the receiver registers and before the child creates
		// tickets.
		Backend.ensureStarted();
		ApiBase.setBaseHost("localhost");
		// Must succeed before the child starts, since the child addresses tickets to this user
		// through sender.to.
		assertTrue(new RegisterClient().register("setup", receiver, key, receiver, "android").isSuccess());
		// The child uses the same java binary and class path as this JVM, so SenderApp and
		// everything it loads resolve the same way.
		String java = System.getProperty("java.home") + "/bin/java";
		// The trust store settings are copied so the child's backend calls trust the same
		// certificates; sender.user and sender.to tell SenderApp who sends and who receives.
		ProcessBuilder builder = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-Drobolectric.usePreinstrumentedJars=false",
				"-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
				"-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
				"-Dsender.user=" + senderName, "-Dsender.to=" + receiver,
				"org.junit.runner.JUnitCore", SenderApp.class.getName());
		// stderr is merged into stdout so that one reader drains both streams; an undrained pipe
		// could block the child.
		builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.PIPE);
		sender = builder.start();
		// Released only on READY, which the child prints after every TICKET line, so all codes are
		// in the map before any test reads them.
		CountDownLatch ready = new CountDownLatch(1);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(sender.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) {
					// A line "TICKET files CODE" splits on spaces into the label at index 1 and
					// the code at index 2, and CODE is stored under "files".
					if (line.startsWith("TICKET "))
						tickets.put(line.split(" ")[1], line.split(" ")[2]);
					if (line.startsWith("READY ")) {
						// The uuid is the first field after READY; the rest of that line is not
						// used.
						tickets.put("uuid", line.split(" ")[1]);
						ready.countDown();
					}
				}
			} catch (Exception e) {
			}
		});
		// A daemon thread never keeps the JVM alive once the tests end.
		reader.setDaemon(true);
		reader.start();
		// Allows 120 seconds because the child must start Robolectric and write its files, a large
		// one among them, before READY.
		assertTrue("sender did not start", ready.await(120, TimeUnit.SECONDS));
	}

	@AfterClass
	public static void stopSender() {
		// sender is null if the process never started; destroyForcibly ends the child while its
		// serve loop is still running.
		if (sender != null)
			sender.destroyForcibly();
	}

	@Before
	public void launchReceiver() {
		// Each test gets a receiving device with storage permissions and the receiver's
		// credentials stored before the activity launches.
		app = Host.device("receiver-device");
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Prefs.saveCredentials(app, receiver, key);
		activity = Host.launch(AudpActivity.class);
		// The focus change is repeated on every poll until the status dot turns green, for up to
		// 20 seconds; no receive can start before the app is connected.
		assertTrue("receiver not connected", Host.runUntil(() -> {
			activity.onWindowFocusChanged(true);
			return Host.statusDot(activity) == R.drawable.dot_green;
		}, 20000));
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * Waits up to 60 seconds for any showing dialog whose title starts with "Receive". That covers
	 * both the confirm question and "Receive Error", and the dialog is returned without any button
	 * being pressed.
	 */
	private AlertDialog enterCode(String code) {
		activity.findViewById(R.id.btn_main_recv).performClick();
		Host.run(200);
		((EditText) activity.findViewById(R.id.recv_code)).setText(code);
		activity.findViewById(R.id.btn_recv).performClick();
		assertTrue(Host.runUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getTitle()).startsWith("Receive");
		}, 60000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Reads the whole stream and closes it, which the content resolver's stream needs once the
	 * test has its bytes.
	 */
	private static byte[] read(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	@Test
	public void receivesTheTicketsFilesIntoDownloads() throws Exception {
		AlertDialog confirm = enterCode(tickets.get("files"));
		assertEquals("Receive folder from " + senderName + "?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// An array lets the lambda record the result. The progress layout is sampled on every poll
		// because it may be visible only while the transfer runs.
		boolean[] progressShown = new boolean[1];
		assertTrue(Host.runUntil(() -> {
			progressShown[0] |= activity.findViewById(R.id.layout_main_progress).getVisibility() == View.VISIBLE;
			// Notification id 2 appearing is taken as the end of the receive.
			return shadowOf(notifications).getNotification(2) != null;
		}, 90000));
		assertTrue(progressShown[0]);

		// Entries of a sent folder land relative to that folder (folder/sub/b.bin becomes
		// sub/b.bin), and a single file lands at the top.
		File downloads = RenbezoUtils.getDownloadDir();
		assertArrayEquals(SenderApp.content("a.txt", 150_000), Files.readAllBytes(new File(downloads, "a.txt").toPath()));
		assertArrayEquals(SenderApp.content("b.bin", 70_000), Files.readAllBytes(new File(downloads, "sub/b.bin").toPath()));
		assertArrayEquals(SenderApp.content("c.txt", 20_000), Files.readAllBytes(new File(downloads, "c.txt").toPath()));

		// the last file received lies in a subfolder of a sent folder: the notification opens it there
		Notification done = shadowOf(notifications).getNotification(2);
		assertEquals("Receive Files completed. Click to open", shadowOf(done).getContentTitle().toString());
		// The pending intent's saved intent is read instead of firing it.
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		Uri uri = open.getData();
		assertEquals("com.renbezo.audp.provider", uri.getAuthority());
		// Opening the URI through the content resolver shows that it resolves to the received
		// lake.png with the expected bytes.
		assertArrayEquals(SenderApp.content("lake.png", 10_000), read(app.getContentResolver().openInputStream(uri)));
	}

	/** Holds the sending phone still (STOP) or lets it go on (CONT): the test picks the moment of a cancel. */
	private static void signalSender(String signal) throws Exception {
		// Sends the signal with the shell's kill to the child's pid. waitFor makes sure it was
		// delivered before the test goes on. STOP freezes the child, so a request to it stays
		// unanswered until CONT.
		new ProcessBuilder("sh", "-c", "kill -" + signal + " " + sender.pid()).inheritIO().start().waitFor();
	}

	/** Taps the progress bar, answers Yes to "Cancel?" and lets the service take the cancel. */
	private void cancel() {
		activity.findViewById(R.id.layout_main_progress).performClick();
		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel?", shadowOf(cancel).getTitle().toString());
		cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The short run lets the service act on the cancel before the caller checks for it.
		Host.run(100);
	}

	/**
	 * Polls for up to 30 seconds over every broadcast so far, looking for a progress JSON whose
	 * errorMessage is Cancelled. Callers clear broadcasts between phases so that an earlier cancel
	 * is not counted again.
	 */
	private boolean endedCancelled() {
		return Host.runUntil(() -> {
			for (Intent intent : shadowOf(app).getBroadcastIntents()) {
				String progressJson = intent.getStringExtra("com.renbezo.audp.services.Services.EXTRA_PROGRESS");
				if (progressJson != null && progressJson.contains("\"errorMessage\":\"Cancelled\""))
					return true;
			}
			return false;
		}, 30000);
	}

	@Test
	public void cancelEndsTheReceiveAtAnyMoment() throws Exception {
		File downloads = RenbezoUtils.getDownloadDir();
		// while the receive is still reaching the sender
		AlertDialog confirm = enterCode(tickets.get("two"));
		// The sender is frozen before confirming, so the cancel lands while the receive is still
		// waiting on it.
		signalSender("STOP");
		try {
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(Host.runUntil(() -> activity.findViewById(R.id.layout_main_progress).getVisibility() == View.VISIBLE, 30000));
			cancel();
		} finally {
			// Resumed in finally even if an assert fails; otherwise later tests would talk to a
			// frozen sender.
			signalSender("CONT");
		}
		assertTrue(endedCancelled());

		// in the middle of the ticket's first file: the second is not fetched
		shadowOf(app).clearBroadcastIntents();
		enterCode(tickets.get("two")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A non-empty temporary file shows the first file is partly written; big.bin is 64,000,000
		// bytes by default, which leaves time to stop mid-file.
		assertTrue(Host.runUntil(() -> new File(downloads, ".tmp.big.bin").length() > 0, 60000));
		signalSender("STOP");
		try {
			cancel();
		} finally {
			signalSender("CONT");
		}
		assertTrue(endedCancelled());
		// Neither final file exists: the partial download was not kept under its name, and
		// second.txt was never fetched.
		assertFalse(new File(downloads, "big.bin").exists());
		assertFalse(new File(downloads, "second.txt").exists());
	}

	@Test
	public void wrongCodeAndAnotherRecipientsTicketAreRefused() {
		// An unknown code still yields a dialog, titled "Receive Error", which enterCode accepts
		// since the title starts with "Receive".
		AlertDialog error = enterCode("NOSUCHCODE");
		assertEquals("Receive Error", shadowOf(error).getTitle().toString());
		error.dismiss();

		AtomicReference<String> refusal = new AtomicReference<>();
		// Asks for the ticket made for another recipient, using the sender's uuid from READY. Both
		// callbacks set refusal, so the wait ends either way, and an acceptance fails the final
		// assert through its "accepted: " text.
		new ReceiveTicketReceiver(tickets.get("other"), tickets.get("uuid"), senderName, "sender-device").start(app, new TaskBroadcasts.Callback() {
			@Override
			public void onSuccess(String extra) {
				refusal.set("accepted: " + extra);
			}

			@Override
			public void onError(String message) {
				refusal.set(message);
			}
		});
		assertTrue(Host.runUntil(() -> refusal.get() != null, 60000));
		assertEquals("Ticket not found", refusal.get());
	}
}
