/*
 * Carries a single name string after the RECV header. size, read and write each handle just that
 * one field, and it implements Command alongside the message methods.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class ReceiveMessage extends BaseMessage implements Command {
    /**
     * 用户名称
     */
    public String name;

    @Override
    public int size() {
        return super.size() + MessageCodec.sizeOfString(name);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
        name = MessageCodec.readString(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.RECV);
        MessageCodec.writeString(buffer, name);
        MessageCodec.patchLength(buffer);
    }
}
