/*
 * An InetSocketAddress that also carries a protocol number and an optional proxy address.
 * PunchSession sets both on the peer address it finds, and UdpSelectorProvider.openClientChannel
 * reads the protocol to choose the session type.
 */
package app.punch;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ProxySocketAddress extends InetSocketAddress {
    /**
     * Stays 0 until setProtocol is called.
     */
    private int protocol;
    private InetSocketAddress proxyAddress;

    public ProxySocketAddress(String host, int port) {
        // The superclass constructor resolves the host name when the object is built.
        super(host, port);
    }

    public ProxySocketAddress(InetAddress addr, int port) {
        super(addr, port);
    }

    public ProxySocketAddress(InetSocketAddress other) {
        this(other.getAddress(), other.getPort());
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setProxyAddress(InetSocketAddress proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public InetSocketAddress getProxyAddress() {
        return proxyAddress;
    }

    @Override
    public String toString() {
        // Appends the protocol and the proxy address, or null when none is set, to the standard
        // host:port text.
        return super.toString() + " p" + protocol + " proxy: " + proxyAddress;
    }
}
