/*
 * Has no fields of its own: the whole message is the header tagged COPY_PAUSE, so size and read
 * defer entirely to BaseMessage.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class CopyPause extends BaseMessage {
    @Override
    public int size() {
        return super.size();
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.COPY_PAUSE);
        MessageCodec.patchLength(buffer);
    }
}
