package app.protocol;

/**
 * Marker for messages that ask the peer to do something and expect no answer.
 */
public interface Command {
}
