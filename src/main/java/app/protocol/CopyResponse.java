/*
 * Reports the outcome of a copy transaction as an int id, an int code, a long resume position, a
 * name and a long size, written in that order after the COPY_RESPONSE header. read takes them back
 * in the same order. A locally built response starts with code and position at -1, so if neither
 * is set, both go out as -1.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class CopyResponse extends BaseMessage {
    /**
     * 事务ID
     */
    public int id;
    /**
     * 错误代码
     */
    public int code = -1;
    /**
     * copy恢复续传
     */
    public long position = -1;
    /**
     * copy恢复续传
     */
    public String name;
    /**
     * This size field is encoded as a long. It is separate from the size() method, which measures
     * the whole encoded message.
     */
    public long size;

    @Override
    public int size() {
        return super.size()
                + MessageCodec.sizeOfInt(id)
                + MessageCodec.sizeOfInt(code)
                + MessageCodec.sizeOfLong(position)
                + MessageCodec.sizeOfString(name)
                + MessageCodec.sizeOfLong(size);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
        this.id = MessageCodec.readCount(buffer);
        this.code = MessageCodec.readCount(buffer);
        this.position = MessageCodec.readLong(buffer);
        this.name = MessageCodec.readString(buffer);
        this.size = MessageCodec.readLong(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.COPY_RESPONSE);
        MessageCodec.writeInt(buffer, this.id);
        MessageCodec.writeInt(buffer, this.code);
        MessageCodec.writeLong(buffer, this.position);
        MessageCodec.writeString(buffer, this.name);
        MessageCodec.writeLong(buffer, this.size);
        MessageCodec.patchLength(buffer);
    }
}
