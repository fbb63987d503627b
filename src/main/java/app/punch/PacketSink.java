package app.punch;

/**
 * Destination for encoded {@link Packet}s from a {@link Channel} implementation to the network layer.
 */
public interface PacketSink {

    /**
     * Queues or transmits the packet to the remote address carried inside the packet.
     */
    void send(Packet packet);
}
