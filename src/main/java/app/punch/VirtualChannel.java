/*
 * Presents one session of a UdpSelectorProvider as a SocketChannel. Reads, writes and connection
 * state go straight to the Channel session, and close asks the provider to end that session.
 * open(peerId) waits for the provider to find the peer's address, has the provider open a client
 * channel to it and then connects. connect sends the request and waits for the session's answer,
 * so no connect is ever left pending and finishConnect only reports the session's state. Scatter
 * and gather I/O throw, and bind, options, shutdowns and blocking mode do nothing.
 */
package app.punch;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Set;

/**
 * A {@link SocketChannel} over one {@link Channel} session of a {@link UdpSelectorProvider}.
 * Bytes go to and come from the session; closing ends the session through the provider.
 */
public class VirtualChannel extends SocketChannel {
    private final UdpSelectorProvider provider;
    private final Channel session;
    /**
     * Not final, because connect replaces it once the session has connected; getRemoteAddress,
     * socket and toString report it.
     */
    private SocketAddress remoteAddress;

    public VirtualChannel(UdpSelectorProvider provider, SocketAddress remoteAddress, Channel session) {
        super(provider);
        this.provider = provider;
        this.remoteAddress = remoteAddress;
        this.session = session;
    }

    /**
     * Finds the peer through the rendezvous server, opens a client session to it and connects.
     */
    public static SocketChannel open(String peerId) throws IOException {
        UdpSelectorProvider provider = UdpSelectorProvider.getDefault();
        SocketAddress address = provider.waitForClientFind(peerId);
        // A null address means the rendezvous lookup found no such peer, and this becomes an
        // IOException naming the peer id.
        if (address == null) {
            throw new IOException("peer not found: " + peerId);
        }
        SocketChannel channel = provider.openClientChannel(address);
        try {
            channel.connect(address);
        } catch (IOException e) {
            // On a failed connect the channel is closed, which ends the session through the
            // provider, before the same exception is rethrown.
            channel.close();
            throw e;
        }
        return channel;
    }

    @Override
    public boolean connect(SocketAddress remote) throws IOException {
        session.sendConnect(remote);
        session.waitForConnect();
        // This is set only after waitForConnect returns, so a connect that throws keeps the
        // address given to the constructor.
        remoteAddress = remote;
        return true;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return session.read(dst);
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return session.write(src);
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConnected() {
        return session.isConnected();
    }

    @Override
    public boolean isConnectionPending() {
        return false;
    }

    @Override
    public boolean finishConnect() {
        return isConnected();
    }

    @Override
    public Socket socket() {
        // Each call builds a new ProxySocket over the same session and the current remote address.
        return new ProxySocket(remoteAddress, session);
    }

    @Override
    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public SocketAddress getLocalAddress() {
        return null;
    }

    @Override
    public SocketChannel bind(SocketAddress local) {
        return this;
    }

    @Override
    public <T> SocketChannel setOption(SocketOption<T> name, T value) {
        return this;
    }

    @Override
    public <T> T getOption(SocketOption<T> name) {
        return null;
    }

    @Override
    public Set<SocketOption<?>> supportedOptions() {
        return Collections.emptySet();
    }

    @Override
    public SocketChannel shutdownInput() {
        return this;
    }

    @Override
    public SocketChannel shutdownOutput() {
        return this;
    }

    @Override
    protected void implCloseSelectableChannel() throws IOException {
        provider.closeSession(this);
    }

    @Override
    protected void implConfigureBlocking(boolean block) {
    }

    @Override
    public String toString() {
        return "VirtualChannel " + session.getConnectionId() + " " + remoteAddress;
    }
}
