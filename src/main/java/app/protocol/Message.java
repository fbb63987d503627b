/*
 * Contract for every message: size() must equal the number of bytes write() emits, and read() must
 * consume the fields in the same order.
 */
package app.protocol;

import java.nio.ByteBuffer;

public interface Message {
    void write(ByteBuffer buf);
    void read(ByteBuffer buf);
    int size();
}
