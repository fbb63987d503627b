/*
 * Has no body: the header tagged SHOW is the whole message, so size and read defer entirely to
 * BaseMessage.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class ShowWindow extends BaseMessage implements Command {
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
        super.writeHeader(buffer, MessageCodec.Opcode.SHOW);
        MessageCodec.patchLength(buffer);
    }
}
