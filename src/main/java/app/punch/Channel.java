package app.punch;

import app.protocol2.Connect;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Connection-oriented transport built on {@link Packet}s.
 * <p>
 * Messages from the peer are delivered to {@link #process(Packet)} once parsed; application
 * bytes are exposed via {@link #read(ByteBuffer)} and {@link #write(ByteBuffer)}.
 */
public interface Channel {

    /**
     * Reads available application data into {@code buffer}.
     *
     * @return number of bytes read, or {@code -1} if the stream has ended and no more data is available
     */
    int read(ByteBuffer buffer) throws IOException;

    /**
     * Handles an inbound {@link Packet} that carries a protocol message (connect ack, data, ack, close).
     *
     * @return the given packet, or a free packet in its place when the data packet was queued
     */
    Packet process(Packet packet);

    /**
     * Sets the read timeout in milliseconds used by blocking reads on this channel.
     */
    void setTimeout(int timeout);

    /**
     * Responds to a peer {@link Connect} by stating our id and, if needed, our public key.
     */
    void sendConnectAck(Connect message, SocketAddress address) throws IOException;

    /**
     * Starts the DH / connection handshake toward the given address.
     */
    void sendConnect(SocketAddress address) throws IOException;

    /**
     * Writes application data from {@code buffer} to the peer.
     *
     * @return number of bytes accepted for sending
     */
    int write(ByteBuffer buffer) throws IOException;

    /**
     * Id of this channel's connection.
     */
    int getConnectionId();

    /**
     * Closes the channel.
     */
    void close() throws IOException;

    /**
     * @return true after a successful handshake
     */
    boolean isConnected();

    /**
     * @return true after {@link #close()} or a hard error/close from the peer
     */
    boolean isClosed();

    /**
     * Blocks until the handshake completes or fails.
     *
     * @throws IOException if the connection does not succeed in a bounded time
     */
    void waitForConnect() throws IOException;

    /**
     * Shared secret from Diffie–Hellman with the peer ({@code null} if not using that path).
     */
    byte[] getKey();
}
