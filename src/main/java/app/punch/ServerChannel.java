/*
 * Adapts a UdpSelectorProvider to the ServerSocketChannel API. open(port) takes the provider for
 * that port and asks it for a server channel, accept hands over whatever session the provider
 * gives, and closing this channel closes the provider itself. Binding, options and blocking mode
 * are accepted but change nothing, while socket, local address and option reads give null or an
 * empty set.
 */
package app.punch;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Set;

/**
 * A {@link ServerSocketChannel} whose accept takes the sessions that peers open to the
 * provider's UDP port.
 */
public class ServerChannel extends ServerSocketChannel {
    private final UdpSelectorProvider provider;

    public ServerChannel(UdpSelectorProvider provider) {
        super(provider);
        this.provider = provider;
    }

    public static ServerSocketChannel open(int port) throws IOException {
        return UdpSelectorProvider.getInstance(port).openServerSocketChannel();
    }

    @Override
    public SocketChannel accept() throws IOException {
        return provider.acceptChannel();
    }

    @Override
    public ServerSocketChannel bind(SocketAddress local, int backlog) {
        // The address and backlog are ignored, because the port was already fixed when open picked
        // the provider by port.
        return this;
    }

    @Override
    public <T> ServerSocketChannel setOption(SocketOption<T> name, T value) {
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
    public ServerSocket socket() {
        return null;
    }

    @Override
    public SocketAddress getLocalAddress() {
        return null;
    }

    @Override
    protected void implCloseSelectableChannel() {
        // This closes the whole provider, not just this channel, so a later accept throws an
        // IOException, as the channel test expects.
        provider.close();
    }

    @Override
    protected void implConfigureBlocking(boolean block) {
    }
}
