/*
 * Copies a file between loopback sockets the way the copy task does, and checks where the receiver
 * resumes. FileSender runs on its own thread on one end. The test reads the sender's opening
 * CopyResponse, then runs FileReceiver on the other end in the test thread, and every object the
 * receiver notifies lands in seen. The offset of the first FileWrite there tells where writing
 * began, so each case seeds the target folder with a partial or altered copy and then compares
 * that offset and the final bytes. Because firstWriteOffset takes the first match, seen must be
 * cleared between transfers in one test.
 */
package file.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.hashing.WordAdler32;
import app.protocol.CopyResponse;
import app.protocol.FileCreate;
import app.protocol.FileWrite;
import app.protocol.MessageCodec;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTransferTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final List<Object> seen = new ArrayList<>();

	private SocketChannel[] socketPair() throws IOException {
		try (ServerSocketChannel server = ServerSocketChannel.open()) {
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			SocketChannel client = SocketChannel.open(server.getLocalAddress());
			return new SocketChannel[] { client, server.accept() };
		}
	}

	/** Sends the file over a loopback pair and receives it into the folder, as CopyTask does. */
	private void transfer(File source, File targetDir) throws Exception {
		SocketChannel[] pair = socketPair();
		Thread sender = new Thread(new FileSender(source, pair[0], "u-1"));
		sender.start();
		// FileSender's first message is a CopyResponse whose id is CONTINUE's ordinal; it is taken
		// off the stream here so FileReceiver begins at the message after it.
		assertEquals(MessageCodec.TransferStatus.CONTINUE.ordinal(), ((CopyResponse) MessageCodec.readMessage(pair[1])).id);
		FileReceiver receiver = new FileReceiver(targetDir, pair[1]);
		receiver.addObserver((observable, o) -> seen.add(o));
		receiver.run();
		sender.join(10000);
	}

	private long firstWriteOffset() {
		for (Object o : seen)
			if (o instanceof FileWrite)
				return ((FileWrite) o).offset;
		// -1 when the receiver notified no FileWrite at all.
		return -1;
	}

	@Test
	public void partialFileResumesAndChangedFileStartsOver() throws Exception {
		byte[] bytes = new byte[300_000];
		new Random(7).nextBytes(bytes);
		File source = new File(folder.newFolder("send"), "movie.bin");
		Files.write(source.toPath(), bytes);
		File target = folder.newFolder("recv");

		// The target holds the first 120,000 of the 300,000 bytes unchanged, so the receiver keeps
		// them and its first write lands at 120,000.
		Files.write(new File(target, "movie.bin").toPath(), Arrays.copyOf(bytes, 120_000));
		transfer(source, target);
		assertEquals(120_000, firstWriteOffset());
		assertArrayEquals(bytes, Files.readAllBytes(new File(target, "movie.bin").toPath()));

		for (int at : new int[] { 5, highByteWord(bytes) + 1 }) { // the second follows a byte of 0x80 or more
			byte[] changed = Arrays.copyOf(bytes, 120_000);
			// XOR with 1 flips the lowest bit, so the copy always differs from the source at that
			// index.
			changed[at] ^= 1;
			Files.write(new File(target, "movie.bin").toPath(), changed);
			// Cleared so firstWriteOffset sees only this transfer's writes.
			seen.clear();
			transfer(source, target);
			// The whole file lies inside one 10,000,000-byte block, so a single mismatch anywhere
			// in the partial copy leaves nothing to keep and writing starts at 0.
			assertEquals(0, firstWriteOffset());
			assertArrayEquals(bytes, Files.readAllBytes(new File(target, "movie.bin").toPath()));
		}
	}

	/** Where the first word of the file that starts with a byte of 0x80 or more begins. */
	private static int highByteWord(byte[] bytes) {
		int at = 0;
		// Only the first byte of each 4-byte word is tested; a negative Java byte is one of 0x80
		// or more. If no word starts with such a byte, the index passes the end of the array and
		// throws.
		while (bytes[at] >= 0)
			at += 4;
		return at;
	}

	@Test
	public void fileChangedAfterItsFirstBlockResumesAtThatBlock() throws Exception {
		int block = 10_000_000; // what each side hashes at a time
		// This is one full block plus 100,000 bytes. The flipped byte at block + 50,000 sits in
		// the second block, so the first block still matches and the receiver resumes at
		// 10,000,000.
		byte[] bytes = new byte[block + 100_000];
		new Random(8).nextBytes(bytes);
		File source = new File(folder.newFolder("send"), "video.bin");
		Files.write(source.toPath(), bytes);
		File target = folder.newFolder("recv");
		byte[] changed = bytes.clone();
		changed[block + 50_000] ^= 1;
		Files.write(new File(target, "video.bin").toPath(), changed);
		transfer(source, target);
		assertEquals(block, firstWriteOffset());
		assertArrayEquals(bytes, Files.readAllBytes(new File(target, "video.bin").toPath()));
	}

	@Test
	public void blockChecksumTakesTheBytesOfItsRangeAndNoOther() {
		WordAdler32 checksum = new WordAdler32();
		// Only indices 0 to 4 count. The two arrays differ only at index 5, so both values must be
		// equal.
		checksum.update(new byte[] { 1, 2, 3, 4, 5, 6 }, 0, 5);
		long firstFive = checksum.getValue();
		checksum.reset();
		checksum.update(new byte[] { 1, 2, 3, 4, 5, 7 }, 0, 5);
		assertEquals(firstFive, checksum.getValue());
	}

	@Test
	public void pathOutsideTheTargetFolderIsRefused() throws Exception {
		File target = folder.newFolder("recv");
		SocketChannel[] pair = socketPair();
		FileCreate header = new FileCreate();
		// A name of ../escape would resolve to the temporary root, one level above recv, which is
		// where the final check looks for it.
		header.name = "../escape";
		header.uuid = "evil.txt";
		// No content follows the header and the sending end stays open, so the receiver can only
		// return if it refuses the name before reading any data; the last object it notifies must
		// then be the IOException.
		header.size = 4;
		MessageCodec.writeMessage(pair[0], header);
		FileReceiver receiver = new FileReceiver(target, pair[1]);
		receiver.addObserver((observable, o) -> seen.add(o));
		receiver.run();
		assertTrue(seen.get(seen.size() - 1) instanceof IOException);
		assertFalse(new File(folder.getRoot(), "escape").exists());
	}
}
