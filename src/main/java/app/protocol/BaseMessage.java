/*
 * Shared base whose size() counts the 8-byte length-and-opcode header and whose writeHeader emits
 * that header, so subclasses handle only their own fields.
 */
package app.protocol;

import java.nio.ByteBuffer;

public abstract class BaseMessage implements Message {

    @Override
    public int size() {
        return MessageCodec.headerSize();
    }

    @Override
    public void read(ByteBuffer buf) {
    }

    public void writeHeader(ByteBuffer buf, MessageCodec.Opcode type) {
        MessageCodec.writeOpcode(buf, type);
    }
}
