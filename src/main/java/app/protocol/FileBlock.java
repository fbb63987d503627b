/*
 * Carries one block of a file: its path and name, a modification time, new and old positions, the
 * total length and a content length, optionally followed by raw content bytes. On read, the
 * content bytes are taken only when oldPosition is -1; otherwise length is read but no bytes are
 * consumed. write emits content whenever data is set, and size adds length extra bytes in that
 * same case.
 */
package app.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class FileBlock extends BaseMessage {
    /**
     * 文件路径
     */
    public String path;
    /**
     * 文件名
     */
    public String name;
    /**
     * 文件修改时间
     */
    public long time;
    /**
     * 文件新位置
     */
    public long newPosition;
    /**
     * 文件源位置【-1时消息中带有文件内容】
     */
    public long oldPosition;
    /**
     * 文件总大小
     */
    public long totalLength;
    /**
     * 文件内容大小
     */
    public int length;
    /**
     * 文件内容
     */
    public byte[] data;

    @Override
    public int size() {
        return super.size()
                + MessageCodec.sizeOfString(this.path)
                + MessageCodec.sizeOfString(this.name)
                + MessageCodec.sizeOfLong(this.time)
                + MessageCodec.sizeOfLong(this.newPosition)
                + MessageCodec.sizeOfLong(this.oldPosition)
                + MessageCodec.sizeOfLong(this.totalLength)
                + MessageCodec.sizeOfInt(this.length)
                + (this.data == null ? 0 : this.length);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
        this.path = MessageCodec.readString(buffer);
        this.name = MessageCodec.readString(buffer);
        this.time = MessageCodec.readLong(buffer);
        this.newPosition = MessageCodec.readLong(buffer);
        this.oldPosition = MessageCodec.readLong(buffer);
        this.totalLength = MessageCodec.readLong(buffer);
        this.length = MessageCodec.readCount(buffer);

        // With oldPosition at -1, the block holds its own bytes. length is checked against the
        // bytes left before allocating. For example, a length of 100 with 40 bytes remaining, or
        // any negative length, raises BufferUnderflowException instead of allocating an array the
        // buffer cannot fill.
        if (this.oldPosition == -1) {
            if (this.length < 0 || this.length > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            this.data = new byte[this.length];
            buffer.get(this.data);
        }
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.RSYNS_WRITE);
        MessageCodec.writeString(buffer, this.path);
        MessageCodec.writeString(buffer, this.name);
        MessageCodec.writeLong(buffer, this.time);
        MessageCodec.writeLong(buffer, this.newPosition);
        MessageCodec.writeLong(buffer, this.oldPosition);
        MessageCodec.writeLong(buffer, this.totalLength);
        MessageCodec.writeInt(buffer, this.length);
        // Only the first length bytes of data go out, so data may be longer than length but not
        // shorter.
        if (this.data != null) {
            buffer.put(this.data, 0, this.length);
        }
        MessageCodec.patchLength(buffer);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "path=%s, name=%s, time=%d, newPosition=%d, oldPosition=%d, totalLength=%d, length=%d",
                this.path,
                this.name,
                this.time,
                this.newPosition,
                this.oldPosition,
                this.totalLength,
                this.length);
    }
}
