/*
 * Lists files under a base path as three parallel arrays of names, sizes and times. The body is
 * the base path, an int count, then for each entry a name, a size and a time. write and size
 * iterate over names.length, so sizes and times need at least that many elements.
 */
package app.protocol;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class FileList extends BaseMessage {
    /**
     * 从哪个路径得到的文件列表
     */
    public String basePath;
    /**
     * 文件名
     */
    public String[] names;
    /**
     * 文件大小
     */
    public long[] sizes;
    /**
     * 文件最新修改时间
     */
    public long[] times;

    @Override
    public int size() {
        int sum = super.size() + MessageCodec.sizeOfString(basePath);

        sum += MessageCodec.sizeOfInt(names.length);
        for (int i = 0; i < names.length; i++) {
            sum += MessageCodec.sizeOfString(names[i]) + MessageCodec.sizeOfLong(sizes[i]) + MessageCodec.sizeOfLong(times[i]);
        }
        return sum;
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);

        this.basePath = MessageCodec.readString(buffer);

        // The count is checked against the bytes left before any arrays are made. For example, a
        // count of 10 with 6 bytes remaining, or any negative count, throws
        // BufferUnderflowException.
        int len = MessageCodec.readCount(buffer);
        if (len < 0 || len > buffer.remaining()) {
            throw new BufferUnderflowException();
        }

        this.names = new String[len];
        this.sizes = new long[len];
        this.times = new long[len];
        // Each entry is read as name, size, time, the same triple write emits for each index.
        for (int i = 0; i < len; i++) {
            this.names[i] = MessageCodec.readString(buffer);
            this.sizes[i] = MessageCodec.readLong(buffer);
            this.times[i] = MessageCodec.readLong(buffer);
        }
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.RSYNC_SYNC);

        MessageCodec.writeString(buffer, this.basePath);

        MessageCodec.writeInt(buffer, this.names.length);
        for (int i = 0; i < this.names.length; i++) {
            MessageCodec.writeString(buffer, this.names[i]);
            MessageCodec.writeLong(buffer, this.sizes[i]);
            MessageCodec.writeLong(buffer, this.times[i]);
        }
        MessageCodec.patchLength(buffer);
    }
}
