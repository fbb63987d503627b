/*
 * Keeps one provider per local UDP port in a static map. Each provider binds a blocking
 * DatagramChannel and runs its receive loop on the shared scheduler. The loop, run and pump, reads
 * each datagram and routes it by type: Connect creates an accepted channel queued for
 * acceptChannel, ClientHole drives a PunchSession, ServerEcho refreshes the server liveness time,
 * and anything else goes by channel id to its Channel. All outgoing traffic, from punch sessions,
 * channels and the loop itself, goes through the synchronized send on the same socket. The static
 * fields configure every instance and can be changed at run time.
 */
package app.punch;

import app.protocol2.ClientEcho;
import app.protocol2.ClientHole;
import app.protocol2.Connect;
import app.protocol2.ServerEcho;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.ProtocolFamily;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * UdpSelectorProvider acts as the connection manager for UDP SocketChannel. It processes
 * packets from network and redirect them to Socket Channel. Each created UDP SocketChannel
 * is a pushing packet virtual channel. Each sent packet calls this provider to actually send
 * it to the peer.
 *
 * There are several information needed to establish UDP connection:
 *
 *  1. The peer socket address. This could be either peer's real network interface address
 *  or external address provided by NAT. This information is retrieved by sending a find peer query to a UDP relay server.
 *  When both peers query the same UDP server, the server can find
 *  they match and send each peer's socket address to the other peer.
 *
 *  2. Connection and protocol information are determined by both sides by their respective protocols. The connection is established when the channel sent Connect packet and received ConnectAck packet.
 *
 */
public class UdpSelectorProvider extends SelectorProvider implements Runnable, PacketSink {
    public static Logger logger = Logger.getAnonymousLogger();
    public static int serverPort = 4183;
    public static String serverHost = "127.0.0.1";
    public static String peerHost = "127.0.0.1";
    public static int defaultPort = 4183;
    /**
     * A periodic echo is sent when more than 50 000 ms have passed since the last one. If no
     * ServerEcho has arrived for more than 100 000 ms by then, the socket is reopened.
     */
    public static int echoIntervalMillis = 50_000;
    public static int serverTimeoutMillis = 100_000;
    /**
     * This peer's id. A find request is answered only when its findUuid equals this value.
     */
    public static String clientName = "1";
    /**
     * Used as the protocol for new sessions and as the protocol bound given to every PunchSession.
     */
    public static int defaultProtocol = 3;

    /**
     * Called on the receive thread for each ServerEcho.
     */
    public interface PacketListener {
        void onServerInfo(ServerEcho echo);
    }


    /**
     * Guarded by the class lock in getInstance and closeAll; close removes its own entry.
     */
    private static final Map<Integer, UdpSelectorProvider> instances = new HashMap<>();
    /**
     * Runs each provider's receive loop and the punch sessions started for other peers. reset
     * replaces it, and closeAll shuts it down and sets it to null.
     */
    public static volatile ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(10);
    /**
     * False until the first getInstance and again after closeAll; getInstance then calls reset to
     * get a fresh scheduler.
     */
    private static volatile boolean initialized;
    /**
     * At most one server channel per provider; close clears it.
     */
    private ServerChannel serverChannel;

    private DatagramChannel channel;
    /**
     * Stops the receive loop and acceptChannel.
     */
    private volatile boolean closed;
    private PacketListener listener;
    private Random random = new Random();

    /**
     * Each VirtualChannel is mapped to one virtual session. Single datagram channel management.
     * One channel connected to one peer. Each SocketChannel has equivalent virtual sessions.
     * This map is map from client virtual socket to session.
     */
    private Map<VirtualChannel, Channel> channelSessions = new HashMap<>();

    /**
     * All virtual session will be registered using a unique id. This is used to for name tracking
     * to avoid duplicated id in case Random.nextInt() cycled to the same value (unlikely).
     * This map is the map from connection id to session.
     */
    private Map<Integer, Channel> idSessions = new ConcurrentHashMap<>();

    /**
     * One or more peer can be waited for at the same time. This map keys on the peer id
     * and maps to the punch session waiting for that peer.
     */
    private ConcurrentHashMap<String, PunchSession> clientSessions = new ConcurrentHashMap<>();

    /**
     * The punch sessions created for find requests of other peers, keyed by their id.
     */
    private ConcurrentHashMap<String, PunchSession> otherSessions = new ConcurrentHashMap<>();

    /**
     * The acceptor channel will listen to this queue.
     * Queue is synchronized. No lock is needed.
     */
    private BlockingQueue<VirtualChannel> pendingChannels = new ArrayBlockingQueue<>(10);

    private volatile long lastEchoTime = System.currentTimeMillis();
    private volatile long lastServerTime = System.currentTimeMillis();
    /**
     * Used only by registerListener. readPacket belongs to the receive thread, which uses it for
     * the periodic echo and for every receive.
     */
    private Packet infoPacket = new Packet();
    private Packet readPacket = new Packet();

    private int localPort;

    /**
     * Protocols 2 and 3 both get a ReliableChannel for the given id; any other value throws
     * IllegalArgumentException.
     */
    private Channel createSession(int id, boolean server, int protocol) {
        switch(protocol) {
            case 2:
                return new ReliableChannel(id, this);
            case 3:
                return new ReliableChannel(id, this);
            default:
                throw new IllegalArgumentException("unknown protocol: " + protocol);
        }
    }

    /**
     * Binding the socket before the loop starts means pump never reads from a null channel.
     */
    private UdpSelectorProvider(int port) {
        localPort = port;
        openSocket();
        scheduler.execute(this);
    }

    /**
     * The class lock makes sure only one provider is created per port, even when several threads
     * ask at once.
     */
    public synchronized static UdpSelectorProvider getInstance(int port) {
        if (!initialized) {
            UdpSelectorProvider.reset();
        }
        if (!instances.containsKey(port)) {
            instances.put(port, new UdpSelectorProvider(port));
        }
        return instances.get(port);
    }

    private synchronized void acceptConnection(Connect connect, SocketAddress sender) throws IOException {
        int id = connect.getChannel();
        // A Connect repeated for an id already known is ignored, so resends over UDP do not create
        // duplicate sessions.
        if (idSessions.containsKey(id)) {
            return;
        }
        // The protocol comes from the peer's Connect message.
        Channel session = createSession(id, true, connect.targetPort);
        session.sendConnectAck(connect, sender);
        VirtualChannel socketChannel = new VirtualChannel(this, sender, session);
        channelSessions.put(socketChannel, session);
        idSessions.put(id, session);
        // The queue holds at most 10 channels not yet accepted.
        if (!pendingChannels.offer(socketChannel)) {
            closeSession(socketChannel); // no room in the queue: the peer is told the session ended
        }
    }

    /**
     * Handle the client lookup. This is the message when another peer knows my id send this server
     * to find. If there is a outstanding find request, send the other party peer packet and wait for response.
     */
    private void handleClientFind(Packet packet) {
        final ClientHole hole = (ClientHole) packet.getMessage();
        logger.fine(packet.getPeerAddress() + ": " + hole.toString());
        // First a wait started here by waitForClientFind, keyed by the id being looked for; then a
        // session already started for this requester.
        PunchSession punch = clientSessions.get(hole.findUuid);

        // another party already send find request
        if (punch == null) {
            punch = otherSessions.get(hole.uuid);
        }
        if (punch == null) {
            // Only server info (port > 0) that looks for this peer may start a new session.
            if (hole.port > 0 && clientName.equals(hole.findUuid)) {
                //the peer is find me. Create a session to send my local info to the peer
                logger.fine(String.format("new hole request from %s %s:%s", hole.uuid, hole.ip, hole.port));
                // localId is the requester's id and initiatorId is clientName, so this session
                // sends holes but never repeats the find packet, unless the two ids are equal.
                punch = new PunchSession(hole.uuid, hole.findUuid, this, clientName, peerHost, localPort, defaultProtocol);
                final PunchSession created = punch;
                // The wait runs on the scheduler so the receive thread keeps reading. The first
                // hole is delivered directly below; later holes find the session through
                // otherSessions once this task has registered it.
                scheduler.execute(new Runnable() {
                    @Override
                    public void run() {
                        otherSessions.put(hole.uuid, created);
                        logger.fine("otherFindRequests add " + hole.uuid);
                        try {
                            created.connect(serverHost, serverPort);
                            created.waitForConnection();
                        } catch(Throwable e) {
                            logger.throwing("UdpSelectorProvider", "handleClientFind", e);
                        } finally {
                            otherSessions.remove(hole.uuid);
                            logger.fine("otherFindRequests remove " + hole.uuid);
                        }
                    }
                });
            } else {
                logger.fine(String.format("invalid hole message from %s : %s", packet.getPeerAddress(), hole));
                return;
            }
        }
        punch.handleMessage(hole, packet.getPeerAddress());
    }

    private void pump() throws IOException {
        // The echo check runs at the start of each pump call, before the blocking receive.
        if (lastEchoTime + echoIntervalMillis < System.currentTimeMillis()) {
            lastEchoTime = System.currentTimeMillis();
            // Example: if the last ServerEcho came 100 001 ms before this echo, the socket is
            // rebound first.
            if (lastEchoTime - lastServerTime > serverTimeoutMillis) {
                logger.info("server timeout. Recreating socket");
                openSocket();
            }
            readPacket.setRelayAddress(serverHost, serverPort);
            readPacket.setMessage(new ClientEcho(clientName, peerHost,localPort));
            send(readPacket);
            logger.fine("sent echo to server");
            // Closed sessions are pruned at the echo interval.
            removeStaleSessions();
        }

        try {
            readPacket.receive(channel);
        } catch (InterruptedIOException ex) {
            // A receive ended by a timeout or an interrupt just ends this pass; run calls pump
            // again.
            return;
        }
        app.protocol2.Packet request = readPacket.getMessage();
        Channel session;
        if (request==null) {
            return;
        }
        if (request instanceof  Connect) {
            acceptConnection((Connect) request, readPacket.getPeerAddress());
        } else if (request instanceof ClientHole) {
            handleClientFind(readPacket);
        } else if (request instanceof ServerEcho) {
            lastServerTime = System.currentTimeMillis();
            if (listener!=null) {
                listener.onServerInfo((ServerEcho) request);
            }
        } else if ((session = idSessions.get(request.getChannel())) != null) {
            // The packet returned by the session becomes the buffer for the next receive.
            readPacket = session.process(readPacket);
        }
    }
    /**
     * Get a unique session id.
     */
    private synchronized int newSessionId() {
        // Draws random ints until one is not in idSessions. Any int value, including negatives and
        // 0, can be used.
        int id = random.nextInt();
        while(idSessions.containsKey(id)) {
            id = random.nextInt();
        }
        return id;
    }
    public static UdpSelectorProvider getDefault() throws IOException {
        // The provider bound to defaultPort.
        return getInstance(defaultPort);
    }

    private synchronized void openSocket() {
        try {
            // An existing socket is closed first, so the same local port can be bound again.
            if (channel!=null) {
                try {
                    channel.close();
                } catch(Throwable e) {
                }
            }
            // Resetting the server time restarts the timeout count for the new socket.
            lastServerTime = System.currentTimeMillis();
            channel  = DatagramChannel.open();
            channel.socket().setReuseAddress(false);
            // Binding fails if another socket holds the port, because address reuse is off.
            channel.socket().bind(new InetSocketAddress(localPort));
            channel.configureBlocking(true);
            logger.info(String.format("listenning udp on port %d %s", localPort, channel.socket().getLocalSocketAddress()));
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Drops every closed channel from both maps.
     */
    private synchronized void removeStaleSessions() {
        Set<Integer> ids = new HashSet<>();
        Set<VirtualChannel> entries = new HashSet<>();
        // Matches are collected first, because removing from a HashMap while iterating over it
        // would throw.
        for(Map.Entry<VirtualChannel, Channel> entry : channelSessions.entrySet()) {
            if (entry.getValue().isClosed()) {
                ids.add(entry.getValue().getConnectionId());
                entries.add(entry.getKey());
            }
        }
        for(Integer id : ids) {
            idSessions.remove(id);
        }
        for(VirtualChannel key : entries) {
            channelSessions.remove(key);
        }
    }

    public static synchronized void closeAll() {
        // The loop iterates over a copy, because close removes each provider from instances.
        for (UdpSelectorProvider provider : instances.values().toArray(new UdpSelectorProvider[0])) {
            try {
                provider.close();
            } catch(Throwable e) {

            }
        }
        instances.clear();
        scheduler.shutdownNow();
        // The scheduler is set to null and initialized to false, so the next getInstance calls
        // reset and gets a working scheduler.
        scheduler = null;
        initialized =false;
    }


    /**
     * Marks the class as set up, empties the instance map and creates a new scheduler of 10
     * threads.
     */
    public static void reset() {
        initialized = true;
        instances.clear();
        scheduler= Executors.newScheduledThreadPool(10);
    }

    public Channel findSession(SocketChannel channel) {
        // Returns null for channels this provider did not create.
        return channelSessions.get(channel);
    }

    public synchronized SocketChannel openClientChannel(SocketAddress target) {
        int id = newSessionId();
        // The target must be a ProxySocketAddress; its protocol, set by PunchSession, picks the
        // session type.
        Channel session = createSession(id, false, ((ProxySocketAddress)target).getProtocol());
        VirtualChannel socketChannel = new VirtualChannel(this, null, session);
        channelSessions.put(socketChannel, session);
        idSessions.put(id, session);
        return socketChannel;
    }

    public synchronized void close() {
        // Clearing the server channel lets openServerSocketChannel succeed again; closing the
        // socket lets a blocked receive return.
        this.serverChannel = null;
        closed = true;
        try {
            channel.close();
        } catch (Throwable e) {

        }
        instances.remove(localPort);
        logger.fine("Provider close port " + localPort);
    }

    @Override
    public synchronized void send(Packet packet) {
        // Synchronized, so packets from several threads are never written onto the channel at the
        // same time.
        packet.send(channel);
    }

    public synchronized void closeSession(VirtualChannel vc) throws IOException {
        // Unknown channels are ignored; a known one is closed and removed from both maps.
        app.punch.Channel session = channelSessions.get(vc);
        if (session!=null) {
            session.close();
            channelSessions.remove(vc);
            idSessions.remove(session.getConnectionId());
        }
    }

    /**
     * Register this provider to an udp relay server.
     * The provider echoes to the UDP relay server periodically with its peer address.
     * the relay will use the peer address to match with other peers. Without this registration
     * the relay server will not route the conversation between peers.
     *
     * @param info echo message sent to the relay
     * @param listener receives the server echo messages
     */
    public synchronized void registerListener(ClientEcho info, PacketListener listener) {
        // peerHost is static, so this changes the host used by every provider and by later punch
        // sessions.
        peerHost = info.ip;
        this.listener = listener;
        // Counts as an echo, so the next periodic echo comes one full interval later.
        lastEchoTime = System.currentTimeMillis();
        infoPacket.setRelayAddress(serverHost, serverPort);
        infoPacket.setMessage(info);
        send(infoPacket);
    }

    public void logMessage(String message) {

    }

    /**
     * Wait for find by the other peer with peer UUID
     * @param  peer peer UUID
     * @return peer's socket address
     */
    public SocketAddress waitForClientFind(String peer) {
        logger.entering("TcpChannelHandler", "waitForClientFind", peer);
        // Here localId equals initiatorId, so this side both sends and resends the find request.
        PunchSession session = new PunchSession(clientName, peer, this, clientName, peerHost, localPort, defaultProtocol);

        // Registered before connect, so replies coming in at once already find the session.
        clientSessions.put(peer, session);

        SocketAddress address;
        try {
            session.connect(serverHost, serverPort);
            address = session.waitForConnection();
        } finally {
            // Removed even on failure, so later holes for this peer are no longer routed here. The
            // result is null if no connection was made.
            clientSessions.remove(peer);
            logger.fine("Removing session " + peer);
        }
        logger.exiting("TcpChannelHandler", "waitForClientFind", address);
        return address;
    }

    public SocketChannel acceptChannel() throws IOException {
        while(!closed) {
            try {
                // The one-second poll lets the loop see the closed flag soon after close.
                VirtualChannel virtualChannel = pendingChannels.poll(1, TimeUnit.SECONDS);
                if (virtualChannel!=null) {
                    return virtualChannel;
                }
            } catch(InterruptedException ex) {
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before the interrupt is reported as an
                // InterruptedIOException.
                throw new InterruptedIOException();
            }
        }
        throw new IOException("provider closed");
    }

    /**
     * Only virtual socket and server socket channels are offered; the other channel types throw.
     */
    @Override
    public DatagramChannel openDatagramChannel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public DatagramChannel openDatagramChannel(ProtocolFamily pf) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Pipe openPipe() {
        throw new UnsupportedOperationException();
    }

    @Override
    public AbstractSelector openSelector() {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized ServerSocketChannel openServerSocketChannel()  {
        try {
            // A second call on the same provider throws SocketException unchecked, until close
            // clears the field.
            if (serverChannel!=null) {
                throw new SocketException("server socket already exist for port ");
            }
            serverChannel = new ServerChannel(this);
            return serverChannel;
        } catch(SocketException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Like openClientChannel, but always with defaultProtocol and no target address.
     */
    @Override
    public synchronized SocketChannel openSocketChannel() {
        int id = newSessionId();
        Channel session = createSession(id, false, defaultProtocol);
        VirtualChannel socketChannel = new VirtualChannel(this, null, session);
        channelSessions.put(socketChannel, session);
        idSessions.put(id, session);
        return socketChannel;
    }

    @Override
    public void run() {
        // After an IOException the socket is reopened on the next pass, one second later.
        boolean recreate = false;
        while(!closed) {
            try {
                if (recreate)
                    openSocket();
                recreate = false;
                pump();
            } catch (IOException ex) {
                if (!closed) {
                    logger.throwing("UdpSelectorProvider", "run", ex);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    recreate = true;
                }
            } catch(Throwable ex) {
                // Other failures also pause for one second, but the socket is kept.
                if (!closed) {
                    logger.throwing("UdpSelectorProvider", "run", ex);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Same unchecked-cast rethrow as in PunchSession; it never returns normally.
        throw (T) thrown;
    }
}
