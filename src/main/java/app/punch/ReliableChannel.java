/*
 * Runs one reliable, ordered byte stream over datagrams. write cuts the caller's bytes into
 * numbered Data packets taken from a free pool. A dedicated pump thread sends them within a
 * congestion window and retransmits on loss, and the peer's cumulative DataAck2 replies, handled
 * in process, release them. Inbound Data packets also arrive through process, are put in order by
 * acceptPacket and drained by read. A 10 ms scheduler timer checks the ack and retransmit
 * deadlines, sends keepalive acks and wakes threads waiting on this object's monitor, which every
 * blocking call uses. The handshake must finish before read or write.
 */
package app.punch;

import app.hashing.CryptoUtil;
import app.hashing.DiffieHellmanExchange;
import app.hashing.HashAndNetUtil;
import app.protocol2.Close;
import app.protocol2.Connect;
import app.protocol2.ConnectAck;
import app.protocol2.Data;
import app.protocol2.DataAck2;

import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * One logical connection over a {@link PacketSink}.
 * <p>
 * Handles the connect handshake with optional Diffie–Hellman key exchange, ordered reassembly,
 * ACKs, a congestion window, and timers for retransmit and timeout.
 */
public class ReliableChannel implements Channel {

    /** Send sequence counter for data packets on this connection. */
    private int sendSeq;

    public final Logger logger = UdpSelectorProvider.logger;

    /**
     * Bound in milliseconds on waiting for the first bytes in read; setTimeout(0) makes it
     * Integer.MAX_VALUE, so read waits without a limit.
     */
    public int readLimit = Integer.MAX_VALUE;

    /** Read wait period in milliseconds. */
    public int timeout = 4000;

    /**
     * Taken from the peer's sourcePort during the handshake; it sizes the send pool in
     * prefillPools.
     */
    public int windowSize = 100;

    private enum State {opened, connecting, connected, closed, error}

    private final int connectionId;

    private final PacketSink sink;

    /**
     * Reused for every ack this channel sends; its own monitor serializes the timer thread and the
     * receive thread.
     */
    private final Packet sendPacket;

    /**
     * Moves from opened to connecting to connected; closed and error count as closed, which stops
     * the pump loop and the timer.
     */
    private volatile State state = State.opened;

    /**
     * The exception that read, write and close rethrow once the state is error.
     */
    private volatile IOException error;

    /** Last contiguous inbound sequence delivered to the read path. */
    private volatile int lastReceivedSeq;

    /**
     * Highest cumulative sequence the peer has confirmed; pumpSend frees every in-flight packet at
     * or below it.
     */
    private volatile int lastAckedSeq;

    /** From peer ACK: out-of-order sequences held at the receiver. */
    private volatile int peerPending;

    /**
     * Counts repeated acks for the same sequence; on the third, the in-flight head is resent.
     */
    private volatile int dupAckCount;

    /**
     * Number of packets from the head of inFlightQueue that pumpSend should resend. While it is
     * nonzero, further loss signals are ignored until the pump clears it.
     */
    private volatile int resendCount;

    /**
     * Measured in packets and fractional so additive growth can add less than one; it is never cut
     * below 2.
     */
    private volatile double congestionWindow = 2;

    private boolean slowStart;

    private int ssthresh = 8;

    /**
     * If no newer ack arrives within 4000 ms, the timer fails the connection.
     */
    private volatile long lastAckTime = System.currentTimeMillis();

    /**
     * Time of the last ack sent; after 1000 ms of silence the timer sends a keepalive ack.
     */
    private long lastSendTime = System.currentTimeMillis();

    /**
     * Smoothed round-trip time in milliseconds; it sets the retransmit deadline and the resend
     * spacing.
     */
    private volatile double rttEstimate = 100;

    /** If false, inbound packets are accepted only while the ready queue is empty. */
    private boolean orderedDelivery = true;

    /** If false, {@link #write} blocks until queues drain. */
    private boolean blockingSend = true;

    /**
     * Spare receive packets: acceptPacket trades one for every data packet it keeps, and read
     * returns drained packets here.
     */
    private Queue<Packet> recycledPackets = new ConcurrentLinkedQueue<>();

    /**
     * In-order data waiting for read; acceptPacket only adds to it when the next expected sequence
     * arrives.
     */
    private Queue<Packet> readyQueue = new ConcurrentLinkedQueue<>();

    /**
     * Holds data that arrived ahead of a gap, sorted by sequence through Packet.compareTo.
     */
    private Queue<Packet> outOfOrderQueue = new PriorityQueue<>();

    /**
     * Send pool; when it is empty, write cannot queue more data until acked packets come back.
     */
    private Queue<Packet> freePackets = new ConcurrentLinkedQueue<>();

    private Queue<Packet> sendQueue = new ConcurrentLinkedQueue<>();

    /**
     * Sent but unacked packets in send order, which is ascending sequence because sendQueue is
     * FIFO and sequences only grow.
     */
    private Queue<Packet> inFlightQueue = new ConcurrentLinkedQueue<>();

    /** Per-connection symmetric key after handshake; null if no DH. */
    private volatile byte[] key;

    /**
     * Kept from sendConnect until the ConnectAck supplies the peer's key.
     */
    private DiffieHellmanExchange keyExchange;

    private SocketAddress remoteAddress;

    /**
     * Rescheduling is done inside onTimer. Only IOException is swallowed here; other exceptions
     * propagate to the scheduler.
     */
    private final Runnable timerTask = new Runnable() {

        @Override
        public void run() {
            try {
                onTimer();
            } catch (Exception e) {
                if (!(e instanceof IOException)) {
                    throw e;
                }
                // ignored
            }
        }

    };

    private final Runnable ioTask = new Runnable() {

        @Override
        public void run() {
            pumpSend();
        }

    };

    /**
     * The pump thread and the timer start at construction and run until the channel is closed or
     * fails, even before a handshake.
     */
    public ReliableChannel(int connectionId, PacketSink sink) {
        this.connectionId = connectionId;
        this.sink = sink;

        sendPacket = new Packet();
        sendPacket.setMessage(new DataAck2(connectionId));

        new Thread(ioTask).start();

        UdpSelectorProvider.scheduler.schedule(timerTask, 10, TimeUnit.MILLISECONDS);
    }

    private void traceEvent(String message) {

    }

    private void traceEventSeq(String message, int seq) {

    }

    /**
     * Returns the packet the caller should reuse for its next receive. When the data is kept, that
     * is a recycled packet and the given one is stored; otherwise it is the given packet
     * unchanged.
     */
    private Packet acceptPacket(Packet packet, int seq) {
        String message;

        // Sequence numbers start at 1 because lastReceivedSeq starts at 0, so anything at or below
        // it was already delivered.
        if (seq <= lastReceivedSeq) {
            message = "duplicate packet";
        } else {
            Packet free = null;

            if (orderedDelivery || readyQueue.isEmpty()) {
                free = recycledPackets.poll();
            }

            // Without a spare packet to hand back, the data is dropped; no ack covers it, so the
            // sender will retransmit it.
            if (free != null) {
                if (seq == lastReceivedSeq + 1) {
                    readyQueue.add(packet);
                    packet = free;

                    // Example: with lastReceivedSeq 5 and sequence 7 held out of order, the
                    // arrival of 6 queues 6 and then 7, and lastReceivedSeq becomes 7.
                    while (!outOfOrderQueue.isEmpty()) {
                        int expectedSeq = seq + 1;
                        int sequence = outOfOrderQueue.peek().getMessage().getSequence();

                        if (sequence == expectedSeq) {
                            readyQueue.add(outOfOrderQueue.poll());
                            seq++;
                        } else if (sequence < expectedSeq) {
                            recycledPackets.add(outOfOrderQueue.poll()); // a retransmitted copy already delivered
                        } else {
                            break;
                        }
                    }

                    lastReceivedSeq = seq;
                } else {
                    // A sequence past the next expected one waits here until the gap before it
                    // fills.
                    outOfOrderQueue.add(packet);
                    packet = free;
                }

                return packet;
            } else {
                message = "drop packet";
            }
        }

        traceEventSeq(message, seq);

        return packet;
    }

    /**
     * Updates congestion state from an acknowledgment or loss signal.
     *
     * @param ack            previous cumulative ack, or {@code -1} on a retransmit timeout
     * @param lastAcked      newly acknowledged sequence
     * @param windowSequence hint for retransmit scan length
     */
    private void onAck(int ack, int lastAcked, int windowSequence) {
        // Example of a loss with a window of 10: ssthresh becomes max(8, 5) = 8 and the window
        // becomes max(2, 6.67) = 6.67. The timer passes zeros, so resendCount becomes 1 and only
        // the head is resent.
        if (ack == -1) {
            if (resendCount == 0) {
                traceTimeout("resend ack timeout");

                ssthresh = Math.max(8, (int) congestionWindow / 2);
                congestionWindow = Math.max(2, congestionWindow * 2.0 / 3.0);
                dupAckCount = 0;
                resendCount = Math.max(1, windowSequence - lastAcked);
            }
        } else {
            // A repeated ack: with windowSequence 0 the resend count is max(1, negative) = 1.
            if (ack == lastAcked) {
                if (resendCount != 0) {
                    return;
                }

                dupAckCount++;

                if (dupAckCount > 2) {
                    ssthresh = Math.max(8, (int) congestionWindow / 2);
                    congestionWindow = Math.max(2, congestionWindow * 2.0 / 3.0);

                    traceTimeout("resend ack duplicate");

                    resendCount = Math.max(1, windowSequence - lastAcked);
                } else {
                    return;
                }
            } else {
                // Slow start adds one packet per ack. After that, growth is about one packet per
                // window, e.g. 4 becomes 4.25.
                if (slowStart) {
                    congestionWindow += 1;
                    slowStart = (congestionWindow < ssthresh);
                } else {
                    congestionWindow += 1.0 / congestionWindow;
                }
            }

            dupAckCount = 0;
        }
    }

    /**
     * Samples only when the ack matches the oldest outstanding packet. Example: an estimate of 100
     * and a sample of 200 give 0.9·100 + 0.1·200 = 110.
     */
    private void updateRtt(int ackedSeq, long now) {
        Packet packetInFlight = inFlightQueue.peek();

        if (packetInFlight != null && packetInFlight.getMessage().getSequence() == ackedSeq) {
            double sendTime = now - inFlightQueue.peek().getSentTime();

            rttEstimate = 0.9 * rttEstimate + 0.1 * sendTime;
        }
    }

    private void onDataAck(DataAck2 packet) {
        long now = System.currentTimeMillis();

        // A stale ack refreshes the ack deadline only when nothing is in flight, so an idle link
        // is not failed while a busy one still needs progress.
        if (packet.sequence < lastAckedSeq) {
            traceResend("ack old", packet.sequence);

            if (inFlightQueue.isEmpty()) {
                lastAckTime = now;
            }
        } else {
            lastAckTime = now;

            updateRtt(packet.sequence, now);

            onAck(lastAckedSeq, packet.sequence, packet.window);

            lastAckedSeq = packet.sequence;
            // The peer reports how many packets it holds out of order; pumpSend adds that to the
            // send window.
            peerPending = packet.ackedSeq;
        }
    }

    private boolean isExpired(long time, int timeout) {
        return System.currentTimeMillis() > time + timeout;
    }

    private void traceTimeout(String message) {

    }

    private void traceResend(String message, int sequence) {

    }

    /**
     * Rescheduling happens before the checks, so the timer keeps running until isClosed is true;
     * before the handshake it does nothing else.
     */
    private void onTimer() {
        if (isClosed()) {
            return;
        }

        UdpSelectorProvider.scheduler.schedule(timerTask, 10, TimeUnit.MILLISECONDS);

        if (!isConnected()) {
            return;
        }

        if (isExpired(lastAckTime, 4000)) {
            traceTimeout("Ack timeout");
            fail(new IOException("Ack timeout"));
        }

        if (isExpired(lastSendTime, 1000)) {
            sendAck(true);
        }

        Packet packetInFlight = inFlightQueue.peek();

        // The deadline is min(800, 2·RTT) ms with RTT cast to int first; an estimate of 100 gives
        // 200 ms.
        if (packetInFlight != null && isExpired(packetInFlight.getSentTime(), Math.min(800, (int) rttEstimate * 2))) {
            onAck(-1, 0, 0);
        }

        // Wakes the pump, read, write and close waits every 10 ms so they recheck state and
        // deadlines.
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Reports lastReceivedSeq as the cumulative ack, the count of packets held out of order, and
     * the sequence at the head of the ready queue as window (0 if it is empty).
     */
    private void sendAck(boolean idle) {
        synchronized (sendPacket) { // the timer and the receive thread both ack
            DataAck2 ack = (DataAck2) sendPacket.getMessage();

            ack.sequence = lastReceivedSeq;
            ack.ackedSeq = outOfOrderQueue.size();

            Packet next = readyQueue.peek();
            ack.window = next == null ? 0 : next.getMessage().getSequence();

            // The address is set before the message so the relay prefix matches the current route.
            sendPacket.setRemoteAddress(remoteAddress);
            sendPacket.setMessage(ack);

            sink.send(sendPacket);

            lastSendTime = System.currentTimeMillis();
        }
    }

    /**
     * Each pass frees acked packets, performs pending resends, then sends new packets the window
     * allows. It waits up to 4000 ms only when a pass did nothing, and the timer's notifyAll cuts
     * that short.
     */
    private void pumpSend() {
        while (!isClosed()) {
            boolean idle = true;

            try {
                while (!inFlightQueue.isEmpty() && inFlightQueue.peek().getMessage().getSequence() <= lastAckedSeq) {
                    freePackets.add(inFlightQueue.poll());
                    idle = false;
                }

                if (resendCount > 0) {
                    Iterator<Packet> iterator = inFlightQueue.iterator();
                    long now = System.currentTimeMillis();

                    for (int i = 0; i < resendCount && iterator.hasNext(); ++i) {
                        Packet packet = iterator.next();

                        // Packets sent within the last tenth of an RTT are skipped; with an
                        // estimate of 100, that means within 10 ms.
                        if (now - packet.getSentTime() < rttEstimate / 10) {
                            continue;
                        }

                        traceResend("resending", packet.getMessage().getSequence());

                        sink.send(packet);
                    }

                    resendCount = 0;
                    idle = false;
                }

                // Room equals window plus the peer's out-of-order count minus in flight. Example:
                // a window of 2 with nothing pending or in flight sends 2 packets.
                double extra = congestionWindow * 1.0 + peerPending - inFlightQueue.size();

                for (int i = 0; i < extra; ++i) {
                    Packet packet = sendQueue.poll();

                    if (packet == null) {
                        break;
                    }

                    sink.send(packet);
                    inFlightQueue.add(packet);
                    idle = false;
                }
            } catch (Throwable e) {
                logger.warning("Unexpected exception " + e);
            }

            if (idle) {
                synchronized (this) {
                    try {
                        wait(4000);
                    } catch (InterruptedException e) {
                        // ignored
                    }
                }
            }
        }
    }

    /**
     * Returns as soon as some bytes are copied and the ready queue empties. It waits for data only
     * while nothing has been read, and returns -1 only once closed and drained.
     */
    @Override
    public int read(ByteBuffer buffer) throws IOException {
        // what arrived before the close is still read
        if (state == State.closed && readyQueue.isEmpty()) {
            return -1;
        }

        if (state == State.error) {
            throw error;
        }

        if (!isConnected() && state != State.closed) {
            throw new IOException("not connected");
        }

        int read = 0;
        // The first wait is bounded by readLimit; after bytes arrive, the gap between packets is
        // bounded by timeout instead.
        int timeout = readLimit;
        long time = System.currentTimeMillis();

        // After a peer close, reading continues until the ready queue is empty.
        while ((isConnected() || state == State.closed && !readyQueue.isEmpty()) && buffer.hasRemaining()) {
            Packet packet = readyQueue.peek();

            if (packet != null) {
                read += packet.drainTo(buffer);
                time = System.currentTimeMillis();

                if (read > 0) {
                    timeout = this.timeout;
                }

                // A fully drained packet goes back to the receive pool for acceptPacket to trade.
                if (!packet.hasRemaining()) {
                    recycledPackets.add(readyQueue.poll());
                }
            } else if (read > 0) {
                break; // what has arrived is returned; the caller reads again for more
            } else {
                synchronized (this) {
                    try {
                        wait(this.timeout);
                    } catch (InterruptedException e) {
                        // ignored
                    }
                }
            }

            // fail sets the error state, which ends the loop so the error is thrown below.
            if (isExpired(time, timeout)) {
                traceEvent("isTimeout");

                fail(new IOException("receive timeout " + timeout));
            }
        }

        if (state == State.error) {
            throw error;
        }

        return read;
    }

    @Override
    public Packet process(Packet packet) {
        app.protocol2.Packet message = packet.getMessage();
        int sequence = message.getSequence();

        switch (message.getOpcode()) {
        case connectAck:
            ConnectAck connectAck = (ConnectAck) message;

            windowSize = connectAck.sourcePort;

            // Only protocol value 2 is accepted; a public key in the reply completes the
            // Diffie–Hellman exchange started by sendConnect.
            if (connectAck.targetPort != 2) {
                fail(new IOException("Illegal protocol: " + connectAck.targetPort));
            } else {
                if (!HashAndNetUtil.isNullOrEmpty(connectAck.message)) {
                    if (keyExchange == null) {
                        fail(new IOException("Not empty pk when key exchange is null"));
                    } else {
                        key = keyExchange.computeSharedSecret(CryptoUtil.decodeKey(connectAck.message, 0));
                    }
                }
            }

            // A failure recorded above keeps the error state rather than being overwritten by
            // connected.
            if (state != State.error) {
                state = State.connected;
            }

            synchronized (connectAck) {
                connectAck.notifyAll();
            }
            break;

        case data:
            try {
                packet = acceptPacket(packet, sequence);
                // Every data packet is acked, duplicates included, so the sender learns the
                // current cumulative sequence even when its earlier ack was lost.
                sendAck(false);
            } catch (Exception e) {
                if (!(e instanceof IOException)) {
                    throw e;
                }
                fail((IOException) e);
            }

            synchronized (this) {
                notifyAll();
            }
            break;

        case dataAck2:
            try {
                onDataAck((DataAck2) message);
            } catch (Exception e) {
                if (!(e instanceof IOException)) {
                    throw e;
                }
                fail((IOException) e);
            }

            synchronized (this) {
                notifyAll();
            }
            break;

        case close:
            Close close = (Close) message;

            // An empty reason is a normal close; any reason becomes an error that read and write
            // rethrow.
            if (HashAndNetUtil.isNullOrEmpty(close.reason)) {
                state = State.closed;
            } else {
                error = new IOException("peer: " + close.reason);
                state = State.error;
            }
            break;

        default:
            fail(new IOException("Received illegal message type: " + packet.getMessage()));
            break;
        }

        return packet;
    }

    /**
     * Fills the free and recycled packet pools.
     */
    public void prefillPools() {
        // Example: a window of 100 gives 80 send packets; the receive pool always gets 100.
        int count = 0;

        while (count < 0.8 * windowSize) {
            freePackets.add(new Packet());
            count++;
        }

        count = 0;

        while (count < 100) {
            recycledPackets.add(new Packet());
            count++;
        }
    }

    @Override
    public void setTimeout(int timeout) {
        // A zero only lifts the first-read bound; the per-wait timeout keeps its previous value.
        if (timeout == 0) {
            timeout = Integer.MAX_VALUE;
        } else {
            this.timeout = timeout;
        }

        readLimit = timeout;
    }

    @Override
    public void sendConnectAck(Connect message, SocketAddress address) throws IOException {
        UdpSelectorProvider.logger.entering("TcpChannelHandler", "sendConnectAck", address);

        if (state != State.opened) {
            throw new IOException("Illegal state: " + state.toString());
        }

        if (message.targetPort != 2) {
            throw new IOException("Illegal protocol: " + message.targetPort);
        }

        remoteAddress = address;

        String publicKey = null;

        // Diffie–Hellman runs only when hostName, userName and token are all present. The first
        // two are parsed as big integers for the exchange and the token is decoded as the peer's
        // key, so the shared secret is ready before the reply is sent.
        if (!HashAndNetUtil.isNullOrEmpty(message.hostName) && !HashAndNetUtil.isNullOrEmpty(message.userName) && !HashAndNetUtil.isNullOrEmpty(message.token)) {
            keyExchange = new DiffieHellmanExchange(new BigInteger(message.hostName), new BigInteger(message.userName));

            publicKey = CryptoUtil.encodeKey(keyExchange.generatePublicKey(), 0);
            key = keyExchange.computeSharedSecret(CryptoUtil.decodeKey(message.token, 0));
        }

        Packet packet = new Packet();

        packet.setRemoteAddress(address);
        packet.setMessage(new ConnectAck(connectionId, 100, 2, publicKey));
        sink.send(packet);

        state = State.connected;
        windowSize = message.sourcePort;

        prefillPools();

        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * The Close is best effort. With no remote address yet, setRemoteAddress throws an
     * IOException, which is swallowed so the given error is still recorded.
     */
    public void fail(IOException e) {
        Packet closePacket = new Packet();

        try {
            closePacket.setRemoteAddress(remoteAddress);
            closePacket.setMessage(new Close(connectionId));
            sink.send(closePacket);
        } catch (Exception e1) {
            if (!(e1 instanceof IOException)) {
                throw e1;
            }
            // a failure to send Close is ignored so the primary error stays
        }

        error = e;
        state = State.error;
    }

    @Override
    public void sendConnect(SocketAddress address) throws IOException {
        UdpSelectorProvider.logger.entering("TcpChannelHandler", "sendConnect", address);

        if (state != State.opened) {
            throw new IOException("Illegal state: " + state.toString());
        }

        remoteAddress = address;

        keyExchange = new DiffieHellmanExchange();

        String publicKey = CryptoUtil.encodeKey(keyExchange.generatePublicKey(), android.util.Base64.NO_WRAP);
        Packet connectPacket = new Packet();

        connectPacket.setRemoteAddress(address);
        connectPacket.setMessage(new Connect(connectionId, 100, 2, keyExchange.prime.toString(), keyExchange.generator.toString(), publicKey));
        sink.send(connectPacket);

        state = State.connecting;

        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * With graceful set, waits for queued and in-flight data to drain, failing with a send timeout
     * once the whole drain takes longer than 4000 ms. A Close is always sent, and a recorded error
     * is rethrown instead of marking the channel closed.
     */
    public void closeGracefully(boolean graceful) throws IOException {
        long time = System.currentTimeMillis();

        while (graceful && isConnected() && (!sendQueue.isEmpty() || !inFlightQueue.isEmpty())) {
            synchronized (this) {
                try {
                    wait(4000);
                } catch (InterruptedException e) {
                    // ignored
                }
            }

            if (isExpired(time, 4000)) {
                fail(new IOException("send timeout"));
            }
        }

        Packet closePacket = new Packet();

        closePacket.setRemoteAddress(remoteAddress);
        closePacket.setMessage(new Close(connectionId));
        sink.send(closePacket);

        if (state == State.error) {
            throw error;
        }

        state = State.closed;
    }

    @Override
    public int write(ByteBuffer buffer) throws IOException {
        if (state == State.error) {
            throw error;
        }

        if (!isConnected()) {
            throw new IOException("not connected");
        }

        int written = 0;

        while (isConnected() && buffer.hasRemaining()) {
            while (buffer.hasRemaining()) {
                Packet packet = freePackets.poll();

                if (packet != null) {
                    packet.setRemoteAddress(remoteAddress);
                    // Data takes its payload from the caller's buffer, so the loop ends once the
                    // buffer is consumed or the pool runs dry.
                    packet.setMessage(new Data(connectionId, ++sendSeq, buffer));
                    sendQueue.add(packet);
                    written += packet.getPayloadLength();
                } else {
                    break;
                }
            }

            long time = System.currentTimeMillis();

            // notifyAll wakes the pump to send the new packets, and the wait lets acks refill the
            // pool; the send timeout fires only if a single wait lasts past 4000 ms.
            synchronized (this) {
                notifyAll();
                try {
                    wait(4000);
                } catch (InterruptedException e) {
                    // ignored
                }
            }

            if (isExpired(time, 4000)) {
                fail(new IOException("send timeout 4000"));
            }
        }

        long time = System.currentTimeMillis();

        while (!blockingSend && isConnected() && (!sendQueue.isEmpty() || !inFlightQueue.isEmpty())) {
            synchronized (this) {
                try {
                    wait(4000);
                } catch (InterruptedException e) {
                    // ignored
                }
            }

            if (isExpired(time, 4000)) {
                fail(new IOException("send timeout 4000"));
            }
        }

        if (state == State.error) {
            throw error;
        }

        if (state == State.closed) {
            throw new IOException("asynchronous close");
        }

        return written;
    }

    @Override
    public int getConnectionId() {
        return connectionId;
    }

    @Override
    public void close() throws IOException {
        closeGracefully(true);
    }

    @Override
    public boolean isConnected() {
        return state == State.connected;
    }

    @Override
    public boolean isClosed() {
        return state == State.closed || state == State.error;
    }

    @Override
    public void waitForConnect() throws IOException {
        UdpSelectorProvider.logger.entering("TcpChannelHandler", "waitForConnect", remoteAddress);

        long time = System.currentTimeMillis();

        while (state == State.connecting) {
            if (isExpired(time, 2000)) {
                break;
            }

            synchronized (this) {
                try {
                    wait(2000);
                } catch (InterruptedException e) {
                    // ignored
                }
            }
        }

        if (state != State.connected) {
            fail(new IOException("connect timeout"));
            throw error;
        }

        prefillPools();

        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public byte[] getKey() {
        return key;
    }

}
