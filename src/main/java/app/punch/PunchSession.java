/*
 * Runs one hole-punching exchange with one peer, using the PacketSink to send and the provider's
 * receive thread to deliver replies. connect must be called first: it builds the find packet, and
 * the initiator sends it at once. waitForConnection then blocks on this object's monitor,
 * resending a hole each round. Meanwhile handleMessage moves the state from server info to peer
 * hole to peer ack. The state, the peer addresses and the error are shared between the waiting
 * thread and the receiving thread, and notifyAll wakes the waiter once the state reaches Done.
 */
package app.punch;

import app.protocol2.ClientFind;
import app.protocol2.ClientHole;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Holds temporary state during finding other peer.
 * UDP packet loss might require several packet exchanges to establish connection.
 * It is possible to get the peer socket address from the server while it is not working because a firewall lets no incoming packet.
 * Therefore the punch session keeps trying for 3 rounds, or 6 rounds when a proxy address is known, and stops as soon as the connection is established.
 */
public class PunchSession {

    /**
     * Each round waits up to this many milliseconds. With 500 and no proxy the loop gives up after
     * four waits, about 2 seconds; with a proxy, after seven waits, about 3.5 seconds. A notifyAll
     * ends a wait earlier.
     */
    public static int waitMillis = 500;

    private enum State {
        /**
         * Waiting for hole info from server
         */
        WaitingForHoleFromServer,
        /**
         * hole info received. Waiting for first hole info from peer
         */
        WaitingForHoleFromPeer,
        /**
         * first hole info received. Waiting for second hole info from peer
         */
        WaitingForAckFromPeer,
        /**
         * connection established or given up
         */
        Done;
    }

    /**
     * Written both by handleMessage on the receiving thread and by waitForConnection on the
     * waiting thread.
     */
    private State state = State.WaitingForHoleFromServer;

    private final String localId;
    private final String peerId;
    private final PacketSink sink;

    /**
     * The address the server reported for the peer. It is used for holes until a real peer packet
     * arrives.
     */
    private ProxySocketAddress peerAddress;
    /**
     * The source address of a hole actually received from the peer. sendHole prefers it, and
     * waitForConnection returns it; it stays null if no peer packet arrived.
     */
    private ProxySocketAddress peerSocket;
    /**
     * Set only when the server's hole message names a proxy host.
     */
    private InetSocketAddress proxyAddress;
    /**
     * Built by connect. The initiator resends it every round, so connect must run before
     * waitForConnection.
     */
    private Packet connectPacket;
    /**
     * Holds the first send failure seen by handleMessage. It ends the session and is rethrown by
     * waitForConnection.
     */
    private IOException error;

    private final String initiatorId;
    private final String serverHost;
    private final int localPort;
    /**
     * Passed into every ClientHole and used as the upper bound of the negotiated protocol. The
     * provider passes defaultProtocol here.
     */
    private final int port;

    /**
     * Decided once, when round 3 starts. From then on the proxy address is attached to every hole.
     */
    private boolean useProxy;

    private int round;

    public PunchSession(String localId, String peerId, PacketSink sink, String initiatorId, String serverHost, int localPort, int port) {
        this.localId = localId;
        this.peerId = peerId;
        this.sink = sink;
        this.initiatorId = initiatorId;
        this.serverHost = serverHost;
        this.localPort = localPort;
        this.port = port;
    }

    /**
     * Replies to the address the peer's hole came from, with -1 where a hole carries 0. When the
     * peer's handleMessage receives -1, that session finishes after acking once more.
     */
    private void sendAck() throws IOException {
        Packet response = new Packet();
        ClientHole ack = new ClientHole(localId, peerId, "", -1,port, null, 0);
        response.setRemoteAddress(peerSocket);
        response.setMessage(ack);
        sink.send(response);

    }

    private void sendHole() throws IOException {
        // An address learned from a real peer packet beats the address the server reported. Before
        // any server info both are null, and nothing is sent.
        ProxySocketAddress peerAddress = this.peerSocket != null ? this.peerSocket : this.peerAddress;
        if (peerAddress == null) {
            return;
        }
        if (useProxy) {
            // This changes the address object itself, so the proxy address also travels with the
            // value that waitForConnection later returns.
            peerAddress.setProxyAddress(proxyAddress);
        }
        Packet response = new Packet();
        ClientHole hole = new ClientHole(localId, peerId, "", 0,port, null, 0);
        response.setRemoteAddress(peerAddress);
        response.setMessage(hole);
        sink.send(response);
    }

    /**
     * Wait until the connection is established
     * @return receiver socket address for establishing UDP connection
     * @throws IOException
     */
    public SocketAddress waitForConnection() {
        try {
            // Each pass waits, then sends one more hole (and find packet, if this side is the
            // initiator) until the peer answers or the rounds run out.
            while (state != State.Done) {
                synchronized (this) {
                    try {
                        this.wait(waitMillis);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // The interrupt flag is restored, and the session ends with whatever it
                        // has, possibly a null address.
                        state = State.Done;
                    }
                }
                if (state == State.Done)
                    break;
                // If three rounds have not connected, the rounds continue only when the server
                // supplied a proxy.
                if (round == 3) {
                    useProxy = proxyAddress != null;
                }
                // Trace without proxy: rounds 0, 1 and 2 send; at round 3 the condition fails, so
                // the state becomes Done. With a proxy, rounds 3 to 5 also send, and round 6 ends
                // the loop.
                if (round < 6 && (round < 3 || useProxy)) {
                    sendHole();
                    // Only the initiating side repeats the find request to the relay.
                    if (localId.equals(initiatorId)) {
                        sink.send(connectPacket);
                    }
                    round++;
                } else {
                    state = State.Done;
                }
            }
            // A send failure wins over any address already found.
            if (error != null)
                throw error;
            return peerSocket;
        } catch(IOException ex) {
            // Throws the IOException unchecked, so the method signature declares nothing.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Holes not addressed from localId to peerId are ignored. Messages with port > 0 come from the
     * server; 0 is a peer hole, and -1 is a peer ack.
     */
    public void handleMessage(ClientHole hole, SocketAddress peerAddress) {
        if (localId.equals(hole.uuid) && peerId.equals(hole.findUuid)) {
            try {
                switch(state) {
                case WaitingForHoleFromServer:
                    // Peer holes that arrive before the server info are dropped; the peer's later
                    // resends will reach a later state.
                    if (hole.port <= 0) {
                        return;
                    }
                    // When the reported address equals the host given to this session, the
                    // loopback address is used instead.
                    if (serverHost.equals(hole.ip)) {
                        hole.ip = "127.0.0.1";
                    }
                    this.peerAddress = new ProxySocketAddress(hole.ip, hole.port);
                    if (hole.proxyHost!=null) {
                        proxyAddress = new InetSocketAddress(hole.proxyHost, hole.proxyPort);
                    }
                    // The first hole goes out at once; waitForConnection sends the resends.
                    sendHole();
                    state = State.WaitingForHoleFromPeer;
                    break;

                case WaitingForHoleFromPeer:
                case WaitingForAckFromPeer:
                    // Repeated server info no longer matters once the peer is being contacted.
                    if (hole.port > 0) {
                        return;
                    }
                    // A plain InetSocketAddress is wrapped so that a protocol and a proxy can be
                    // stored on it; any other SocketAddress type fails the cast.
                    this.peerSocket = peerAddress instanceof ProxySocketAddress ? (ProxySocketAddress) peerAddress : new ProxySocketAddress((InetSocketAddress) peerAddress);
                    // Both sides settle on the lower protocol: with port 3 and a peer protocol of
                    // 2, the result is 2.
                    this.peerSocket.setProtocol(Math.min(this.port, hole.protocol));
                    sendAck();
                    // An ack (-1) completes the session. A first hole (0) is answered, and the
                    // session then waits for the peer's ack.
                    state = hole.port == -1 ? State.Done : State.WaitingForAckFromPeer;
                    break;
                case Done:
                    return;
                }
            } catch(IOException ex) {
                this.error = ex;
                // Any send failure ends the session; the waiter sees the error after it is
                // notified.
                state = State.Done;
            }

            // Only completion wakes the waiter early; in the other states it keeps its timed
            // rounds.
            if (state==State.Done) {
                synchronized (this) {
                    notifyAll();
                }
            }
        }
    }

    public void connect(String server, int port) {
        // The packet is kept in connectPacket so waitForConnection can resend it.
        Packet response = connectPacket = new Packet();
        response.setRelayAddress(server, port);
        ClientFind find = new ClientFind(localId, peerId, serverHost, localPort);
        response.setMessage(find);
        // The non-initiating side prepares the packet but never sends it.
        if (localId.equals(initiatorId)) {
            sink.send(connectPacket);
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception passes through
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(ex).
        throw (T) thrown;
    }
}
