package app.protocol;

/**
 * Marker for messages that are answers or requests addressed to one peer.
 */
public interface Addressed {
}
