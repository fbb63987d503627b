/*
 * Declares a single stop operation for any service that can be halted.
 */
package app.lifecycle;

/**
 * A service that can be stopped.
 */
public interface Stoppable {

    void stop();
}
