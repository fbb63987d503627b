/*
 * Wraps one UDP datagram and the protocol message it carries, so a channel can reuse the same
 * object to send, retransmit and receive. setMessage encodes a message into a fixed wire buffer,
 * placing a relay prefix first when a relay address is set. send flips that buffer and hands it to
 * a DatagramChannel. receiveMessage does the reverse: it unwraps the relay and Codec layers to
 * restore the message and the sender's address, swapping a second scratch buffer in for XOR
 * coding. No locks guard the mutable state, so only one thread should use a packet at a time.
 */
package app.punch;

import app.protocol2.Codec;
import app.protocol2.PacketIo;
import app.protocol2.Proxy;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Random;

public class Packet implements Comparable<Packet> {

    /**
     * Destination used by send; after a receive, it holds the sender, or the inner address named
     * by a relay wrapper.
     */
    private SocketAddress remoteAddress;

    /** Reused encrypt/decrypt scratch buffer. */
    private ByteBuffer sendBuffer;

    /** Wire buffer holding the encoded message. */
    private ByteBuffer buffer = ByteBuffer.allocate(1464);

    /**
     * Set to null at the start of every receive, so a failed parse never leaves a stale message
     * behind.
     */
    private app.protocol2.Packet message;

    /**
     * Has an address only while the packet travels through a relay; isRelayed and the relay prefix
     * in setMessage both depend on it.
     */
    private Proxy relayState = new Proxy();

    private long sentTime;

    /**
     * Cleared by setMessage and by a plain address change, and set by send, so the first
     * transmission of a message always goes out uncoded.
     */
    private boolean sent;

    /**
     * Limit applied to {@link #buffer} when encoding a message.
     */
    public int maxPayload = 1424;

    /**
     * Created lazily on the first coded send and kept for later ones.
     */
    private Random random;

    /**
     * Copies the remaining bytes of {@code decoded} into {@code encoded}, XOR-ing each with {@code key}.
     */
    private void xorCopy(byte key, ByteBuffer decoded, ByteBuffer encoded) {
        // Works directly on the backing arrays from each buffer's position, so both buffers must
        // be array-backed with offset zero, as buffers from allocate are. Example: 3 bytes at
        // decoded position 0 into encoded position 5 fill indices 5–7 and leave the positions at 3
        // and 8.
        int pos = decoded.position();
        int position = encoded.position();

        for (int i = decoded.remaining() - 1; i >= 0; --i) {
            encoded.array()[position++] = (byte) (decoded.array()[pos++] ^ key);
        }

        ((Buffer) decoded).position(pos);
        ((Buffer) encoded).position(position);
    }

    /**
     * XORs the unread bytes of the wire buffer with the key from the already parsed Codec header,
     * writing them into the scratch buffer.
     */
    private void decrypt() {
        if (sendBuffer == null) {
            sendBuffer = ByteBuffer.allocate(1464);
        }

        ((Buffer) sendBuffer).clear();

        byte key = ((Codec) message).key;

        xorCopy(key, buffer, sendBuffer);

        ((Buffer) sendBuffer).flip();

        // Swapping instead of copying back leaves the plain bytes in buffer, ready for readPacket,
        // and turns the old wire buffer into scratch.
        ByteBuffer tmp = buffer;
        buffer = sendBuffer;
        sendBuffer = tmp;
    }

    /**
     * Builds a coded copy in sendBuffer: a new Codec header with a random one-byte key plus this
     * message's sequence and channel, followed by the whole wire buffer XORed with that key. It
     * flips buffer itself, so the caller flips only sendBuffer.
     */
    private void encrypt() {
        if (random == null) {
            random = new Random();
        }

        byte key = (byte) random.nextInt();

        if (sendBuffer == null) {
            sendBuffer = ByteBuffer.allocate(1464);
        }

        ((Buffer) sendBuffer).clear();

        Codec codec = new Codec(key);

        codec.sequence = message.getSequence();
        codec.channel = message.getChannel();
        codec.encode(sendBuffer);

        ((Buffer) buffer).flip();

        xorCopy(key, buffer, sendBuffer);
    }

    /**
     * Meaningful right after setMessage, while the position sits at the end of the encoded bytes;
     * for 109 encoded bytes it returns 100.
     */
    public int getPayloadLength() {
        return buffer.position() - 9;
    }

    /**
     * Orders packets by message sequence, so a PriorityQueue of packets yields the lowest sequence
     * first.
     */
    @Override
    public int compareTo(Packet packet) {
        return message.getSequence() - packet.message.getSequence();
    }

    /**
     * Copies payload from this packet (from current {@link ByteBuffer#position()}) into {@code destination}.
     *
     * @return bytes moved
     */
    public int drainTo(ByteBuffer destination) {
        // Copies only what both buffers have room for, so a partial copy leaves the rest for the
        // next call. Example: 300 unread bytes into 100 bytes of room moves 100 and leaves 200 in
        // the packet.
        int size = Math.min(buffer.remaining(), destination.remaining());

        destination.put(buffer.array(), buffer.position(), size);
        ((Buffer) buffer).position(buffer.position() + size);

        return size;
    }

    /**
     * The address must be set before this call, because the relay prefix written here depends on
     * relayState.
     */
    public Packet setMessage(app.protocol2.Packet message) {
        this.message = message;
        ((Buffer) buffer).clear();
        ((Buffer) buffer).limit(maxPayload);

        if (isRelayed()) {
            relayState.encode(buffer);
        }

        message.encode(buffer);
        sent = false;

        return this;
    }

    public Packet setRelayAddress(String host, int port) {
        setRemoteAddress(new ProxySocketAddress(host, port));
        return this;
    }

    @SneakyThrows
    public Packet setRemoteAddress(SocketAddress address) {
        // Anything other than a resolved InetSocketAddress raises an IOException through
        // SneakyThrows, even though the method declares no checked exception.
        if (address == null || !(address instanceof InetSocketAddress) || ((InetSocketAddress) address).isUnresolved()) {
            throw new IOException("cannor resolve remote address " + address);
        }

        // If a proxy is set, the datagram goes to the proxy and the address is recorded in
        // relayState for the prefix. Without a proxy, the address is used directly like any other.
        if (address instanceof ProxySocketAddress) {
            ProxySocketAddress proxyAddress = (ProxySocketAddress) address;
            InetSocketAddress socketAddress = proxyAddress.getProxyAddress();

            if (socketAddress != null) {
                relayState.setAddress((InetSocketAddress) address);
                remoteAddress = socketAddress;

                return this;
            }
        }

        relayState.clearAddress();
        remoteAddress = address;
        sent = false;

        return this;
    }

    public void receive(DatagramChannel socket) throws IOException {
        receiveMessage(socket, false);
    }

    /**
     * Reads one datagram into this packet’s buffer, optionally decrypting a {@link app.protocol2.Codec} wrapper
     * and stripping a {@link Proxy} relay prefix to recover {@link #message} and {@link #remoteAddress}.
     *
     * @param deferInnerParse when true, leaves the message inside a relay wrapper unparsed
     */
    public void receiveMessage(DatagramChannel socket, boolean deferInnerParse) throws IOException {
        message = null;
        ((Buffer) buffer).clear();

        // DatagramChannel.receive returns null on a non-blocking channel when no datagram is
        // waiting; that case is reported as a timeout.
        remoteAddress = socket.receive(buffer);

        if (remoteAddress == null) {
            throw new SocketTimeoutException();
        }

        // Relay state is cleared on every receive because the same packet object is reused across
        // datagrams.
        relayState.clearAddress();
        message = PacketIo.readPacketFlipped(buffer);

        // For a relayed datagram the socket sender is the relay, so that address goes to
        // relayState and the real peer address is taken from the Proxy header.
        if (message instanceof Proxy) {
            relayState.setAddress((InetSocketAddress) remoteAddress);
            remoteAddress = ((Proxy) message).toSocketAddress();

            if (!deferInnerParse) {
                message = PacketIo.readPacket(buffer);
            }
        }

        // A Codec header means the rest is XOR-coded; the bytes are decoded first and the inner
        // message is parsed from them.
        if (message instanceof app.protocol2.Codec) {
            decrypt();
            message = PacketIo.readPacket(buffer);
        }
    }

    public app.protocol2.Packet getMessage() {
        return message;
    }

    @SneakyThrows
    public void send(DatagramChannel socket) {
        ByteBuffer outboundBuffer;

        // The plain path covers the first send, destinations that are not ProxySocketAddress, and
        // protocol values below 3. Flipping again on a resend restores the same bytes, because the
        // previous send left the position at the old limit.
        if (!(remoteAddress instanceof ProxySocketAddress) || ((ProxySocketAddress) remoteAddress).getProtocol() < 3 || !sent) {
            ((Buffer) buffer).flip();
            outboundBuffer = buffer;
        } else {
            encrypt();
            ((Buffer) sendBuffer).flip();
            outboundBuffer = sendBuffer;
        }

        socket.send(outboundBuffer, remoteAddress);

        sent = true;
        // ReliableChannel reads this time for its RTT samples and retransmit deadlines.
        sentTime = System.currentTimeMillis();
    }

    public long getSentTime() {
        return sentTime;
    }

    /**
     * @return the peer address; if relayed, a {@link ProxySocketAddress} for the peer with the relay set as its proxy address
     */
    public SocketAddress getPeerAddress() {
        // If the packet came through a relay, the peer address is returned as a ProxySocketAddress
        // whose proxy is the relay, so replies can be routed back the same way.
        if (!relayState.hasAddress()) {
            return remoteAddress;
        }

        ProxySocketAddress socketAddress = new ProxySocketAddress((InetSocketAddress) remoteAddress);

        socketAddress.setProxyAddress(relayState.toSocketAddress());

        return socketAddress;
    }

    public boolean isRelayed() {
        return relayState.hasAddress();
    }

    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

}
