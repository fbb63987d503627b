package app.punch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import app.protocol.MessageCodec;
import app.protocol.TicketRequest;
import app.protocol.TicketResponse;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.junit.Test;

public class VirtualChannelTest {
	private static int freePort() throws IOException {
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static SocketChannel connect(int fromPort, int toPort) throws IOException {
		ProxySocketAddress target = new ProxySocketAddress("127.0.0.1", toPort);
		target.setProtocol(3);
		SocketChannel channel = UdpSelectorProvider.getInstance(fromPort).openClientChannel(target);
		channel.connect(target);
		return channel;
	}

	@Test
	public void ticketRequestAndResponseCrossTheChannel() throws Exception {
		int clientPort = freePort(), serverPort = freePort();
		ServerChannel server = (ServerChannel) ServerChannel.open(serverPort);
		SocketChannel client = connect(clientPort, serverPort);
		SocketChannel accepted = server.accept();
		assertEquals(serverPort, ((ProxySocketAddress) client.getRemoteAddress()).getPort());

		TicketRequest request = new TicketRequest();
		request.ticket = "ABC123";
		request.username = "bob@example.com";
		MessageCodec.writeMessage(client, request);
		TicketRequest got = (TicketRequest) MessageCodec.readMessage(accepted);
		assertEquals("ABC123", got.ticket);
		assertEquals("bob@example.com", got.username);

		TicketResponse response = new TicketResponse();
		response.ticket = "ABC123";
		response.paths = Arrays.asList("/sdcard/a.txt", "/sdcard/dir");
		MessageCodec.writeMessage(accepted, response);
		assertEquals(response.paths, ((TicketResponse) MessageCodec.readMessage(client)).paths);

		byte[] clientKey = UdpSelectorProvider.getInstance(clientPort).findSession(client).getKey();
		assertNotNull(clientKey);
		assertArrayEquals(clientKey, UdpSelectorProvider.getInstance(serverPort).findSession(accepted).getKey());
		client.close();
		server.close();
	}

	@Test
	public void connectWithoutPeerFailsAndReadAfterPeerCloseGetsTheLastBytesThenEnds() throws Exception {
		try {
			connect(freePort(), freePort());
			fail("connected to nobody");
		} catch (IOException expected) {
		}

		int clientPort = freePort(), serverPort = freePort();
		ServerChannel server = (ServerChannel) ServerChannel.open(serverPort);
		SocketChannel client = connect(clientPort, serverPort);
		SocketChannel accepted = server.accept();
		client.write(ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
		client.close();
		Channel session = UdpSelectorProvider.getInstance(serverPort).findSession(accepted);
		for (int i = 0; i < 250 && !session.isClosed(); i++)
			Thread.sleep(20);
		assertEquals(3, accepted.read(ByteBuffer.allocate(8)));
		assertEquals(-1, accepted.read(ByteBuffer.allocate(8)));
		server.close();
		try {
			server.accept();
			fail("accepted after close");
		} catch (IOException expected) {
		}
	}
}
