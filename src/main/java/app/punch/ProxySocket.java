/*
 * A Socket subclass that reports a stored remote address and passes setSoTimeout on to a Channel,
 * so code expecting a java.net.Socket can use it.
 */
package app.punch;

import java.net.Socket;
import java.net.SocketAddress;

public class ProxySocket extends Socket {
    private SocketAddress remoteAddress;
    private Channel connection;

    public ProxySocket(SocketAddress remoteAddress, Channel connection) {
        this.remoteAddress = remoteAddress;
        this.connection = connection;
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return remoteAddress;
    }

    @Override
    public void setSoTimeout(int timeout) {
        // The timeout value goes to the Channel unchanged.
        connection.setTimeout(timeout);
    }

    @Override
    public String toString() {
        return remoteAddress.toString();
    }
}
