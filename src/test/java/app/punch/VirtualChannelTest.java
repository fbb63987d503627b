/*
 * Exercises UdpSelectorProvider sessions over loopback UDP. Either two providers on free ports
 * talk through a client channel and a ServerChannel, or a plain DatagramChannel plays the peer and
 * sends hand-built protocol2 packets. The tests cover the connect handshake and its refusal,
 * reordered and duplicated data, a message exchange that leaves both ends with the same session
 * key, connecting to nobody, end of stream after the peer closes, and accept after close.
 */
package app.punch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.protocol.MessageCodec;
import app.protocol.TicketRequest;
import app.protocol.TicketResponse;
import app.protocol2.Connect;
import app.protocol2.ConnectAck;
import app.protocol2.Data;
import app.protocol2.PacketIo;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class VirtualChannelTest {
	private static int freePort() throws IOException {
		// Binding port 0 lets the system choose a free port, and the socket closes at once so a
		// provider can bind that port next.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static SocketChannel connect(int fromPort, int toPort) throws IOException {
		// Connects the provider on fromPort to the one on toPort; connect returns only once the
		// handshake has ended.
		ProxySocketAddress target = new ProxySocketAddress("127.0.0.1", toPort);
		target.setProtocol(3);
		SocketChannel channel = UdpSelectorProvider.getInstance(fromPort).openClientChannel(target);
		channel.connect(target);
		return channel;
	}

	/** A peer that speaks the packets itself, to send what a peer or the network may send. */
	private static void send(DatagramChannel peer, app.protocol2.Packet packet, SocketAddress to) throws IOException {
		// One encoded packet must fit in 1500 bytes.
		ByteBuffer out = ByteBuffer.allocate(1500);
		packet.encode(out);
		// flip makes the encoded bytes readable from their start, so send transmits just those
		// bytes.
		out.flip();
		peer.send(out, to);
	}

	@Test
	public void connectOffersA2048BitGroupAndFailsOnAWrongProtocol() throws Exception {
		try (DatagramChannel peer = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
			ProxySocketAddress target = new ProxySocketAddress("127.0.0.1", ((InetSocketAddress) peer.getLocalAddress()).getPort());
			target.setProtocol(3);
			int clientPort = freePort();
			SocketChannel client = UdpSelectorProvider.getInstance(clientPort).openClientChannel(target);
			// connect waits for the handshake, so it runs on another thread while this thread
			// answers as the peer, and an IOException counts as not connected.
			CompletableFuture<Boolean> connected = CompletableFuture.supplyAsync(() -> {
				try {
					return client.connect(target);
				} catch (IOException refused) {
					return false;
				}
			});
			DatagramPacket in = new DatagramPacket(new byte[1500], 1500);
			peer.socket().setSoTimeout(10000);
			peer.socket().receive(in);
			Connect connect = (Connect) PacketIo.readPacket(ByteBuffer.wrap(in.getData(), 0, in.getLength()));
			// The client's Connect carries in hostName a decimal number that must be exactly 2048
			// bits long.
			assertEquals(2048, new BigInteger(connect.hostName).bitLength());
			// The ack goes back to the address the Connect came from and reuses the channel id the
			// client chose.
			send(peer, new ConnectAck(connect.getChannel(), 100, 3, ""), in.getSocketAddress());
			// The client must take this ack as a refusal and return false or throw within 10
			// seconds.
			assertFalse("connected with a wrong protocol", connected.get(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void readsGetWhatHasArrivedInOrderThoughAPacketComesTwice() throws Exception {
		int serverPort = freePort();
		ServerChannel server = (ServerChannel) ServerChannel.open(serverPort);
		try (DatagramChannel peer = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
			SocketAddress to = new InetSocketAddress("127.0.0.1", serverPort);
			// A Connect for channel 77 makes the server provider open a session, and accept
			// returns that session.
			send(peer, new Connect(77, 100, 2, "", "", ""), to);
			SocketChannel accepted = server.accept();
			// 2 comes before 1, and twice; 4 before 3
			for (int seq : new int[] { 2, 2, 1, 4, 3 })
				send(peer, new Data(77, seq, ByteBuffer.wrap(new byte[] { (byte) seq })), to);
			// Four bytes are expected, one per distinct sequence number, so the duplicated 2 must
			// be delivered only once.
			ByteBuffer got = ByteBuffer.allocate(4);
			while (got.hasRemaining()) {
				ByteBuffer read = ByteBuffer.allocate(8); // more room than the peer sends
				// A read returns whatever in-order bytes have arrived, which can be fewer than
				// four, so the loop gathers them until the four are in.
				assertTrue(accepted.read(read) > 0);
				got.put(read.flip());
			}
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, got.array());
		}
		server.close();
	}

	@Test
	public void ticketRequestAndResponseCrossTheChannel() throws Exception {
		int clientPort = freePort(), serverPort = freePort();
		ServerChannel server = (ServerChannel) ServerChannel.open(serverPort);
		// connect finishes before accept is called, so the server provider completes the handshake
		// by itself and accept collects the session already open.
		SocketChannel client = connect(clientPort, serverPort);
		SocketChannel accepted = server.accept();
		// getRemoteAddress keeps the ProxySocketAddress passed to connect, port included.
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

		// The handshake must leave both ends with the same session key, and that key must not be
		// null.
		byte[] clientKey = UdpSelectorProvider.getInstance(clientPort).findSession(client).getKey();
		assertNotNull(clientKey);
		assertArrayEquals(clientKey, UdpSelectorProvider.getInstance(serverPort).findSession(accepted).getKey());
		client.close();
		server.close();
	}

	@Test
	public void connectWithoutPeerFailsAndReadAfterPeerCloseGetsTheLastBytesThenEnds() throws Exception {
		try {
			// Nothing listens on the second port, so connect must end in an IOException.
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
		// Waits up to 5 seconds (250 × 20 ms) for the server session to see the close.
		for (int i = 0; i < 250 && !session.isClosed(); i++)
			Thread.sleep(20);
		// Bytes that arrived before the close are still read, and only after them does read return
		// -1.
		assertEquals(3, accepted.read(ByteBuffer.allocate(8)));
		assertEquals(-1, accepted.read(ByteBuffer.allocate(8)));
		server.close();
		try {
			// After the provider is closed, accept must throw.
			server.accept();
			fail("accepted after close");
		} catch (IOException expected) {
		}
	}
}
