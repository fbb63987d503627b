/*
 * Checks that each message the app sends writes exactly size() bytes and that MessageCodec reads
 * those bytes back into an equal message. roundTrip compares the write position with size(). It
 * then compares the sent and read messages by their Gson JSON, so every field, nulls included,
 * must survive the trip.
 */
package app.protocol;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.Arrays;

import org.junit.Test;

public class MessageCodecTest {
	private static void roundTrip(Message message) throws Exception {
		// The buffer holds exactly size() bytes, so a write longer than size() overflows the
		// buffer and fails the test.
		ByteBuffer buffer = ByteBuffer.allocate(message.size());
		message.write(buffer);
		// The class name labels the failure, so it shows which message type has a wrong size.
		assertEquals(message.getClass().getSimpleName(), message.size(), buffer.position());
		// The codec gets a stream over the bytes alone, so it has to recover the message type and
		// its length from what was written.
		Message read = MessageCodec.readMessage(Channels.newChannel(new ByteArrayInputStream(buffer.array())));
		assertEquals(new Gson().toJson(message), new Gson().toJson(read));
	}

	@Test
	public void sentMessagesEncodeToTheirSizeAndReadBack() throws Exception {
		TicketRequest ticketRequest = new TicketRequest();
		ticketRequest.uuid = "u-1";
		ticketRequest.username = "bob@example.com";
		ticketRequest.computerName = "phone";
		ticketRequest.signature = "5f3e";
		ticketRequest.ticket = "ABC";
		ticketRequest.peerUuid = "u-2";
		ticketRequest.peerUsername = "ann@example.com";
		// Non-ASCII characters make the encoded byte count differ from the character count, and
		// size() must match the bytes.
		ticketRequest.peerComputer = "tablet ünï";
		roundTrip(ticketRequest);

		TicketResponse ticketResponse = new TicketResponse();
		ticketResponse.status = 17;
		ticketResponse.reason = "Ticket not found";
		ticketResponse.ticket = "ABC";
		ticketResponse.paths = Arrays.asList("/sdcard/a.txt", "/sdcard/ordner");
		roundTrip(ticketResponse);

		CopyRequest copyRequest = new CopyRequest();
		copyRequest.uuid = "u-1";
		copyRequest.fromUuid = "u-2";
		copyRequest.toUuid = "u-1";
		// A negative id, and later a position beyond 32 bits, check that signs and 64-bit values
		// are kept.
		copyRequest.id = -42L;
		copyRequest.fromPath = "/sdcard/a.txt";
		copyRequest.direction = 1;
		copyRequest.sync = 1;
		copyRequest.extra1 = "bob@example.com";
		copyRequest.extra2 = "sig";
		copyRequest.extra5 = "ABC";
		// These fields are empty strings rather than null, which covers zero-length strings
		// alongside the null fields left in the other messages.
		copyRequest.fileName = copyRequest.toPath = copyRequest.serverIp = copyRequest.token = "";
		copyRequest.extra3 = "phone";
		copyRequest.extra4 = "";
		roundTrip(copyRequest);

		CopyResponse copyResponse = new CopyResponse();
		copyResponse.id = 1;
		copyResponse.code = 3;
		copyResponse.position = 1234567890123L;
		copyResponse.name = "Ticket not found or expired";
		roundTrip(copyResponse);

		FileCreate fileCreate = new FileCreate();
		fileCreate.uuid = "b.txt";
		fileCreate.name = "dir/sub";
		// 70000 is above 65535, so this size does not fit in two bytes.
		fileCreate.size = 70000;
		fileCreate.type = 2;
		fileCreate.chunkCount = 1;
		fileCreate.modified = 4096;
		fileCreate.blockSize = 1;
		fileCreate.path = "u-1";
		fileCreate.hash = "";
		roundTrip(fileCreate);

		FileAck fileAck = new FileAck();
		fileAck.id = 1;
		fileAck.name = "dir";
		fileAck.hash = "b.txt";
		fileAck.offset = 4096;
		fileAck.size = 70000;
		fileAck.modified = 99L;
		fileAck.checksum = 4096;
		fileAck.flags = 1;
		fileAck.chunks = 1;
		fileAck.rawPath = "";
		roundTrip(fileAck);
	}
}
