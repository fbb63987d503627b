/*
 * Asks to resume a transfer from a byte offset, naming it by a uuid and a pair of paths. The long
 * offset goes first after the COPY_RESUME header, then the three strings. size, read and write
 * follow that same order, and both ends rely on it.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class CopyResume extends BaseMessage {
    /**
     * 文件长度
     */
    public long offset;
    /**
     * 唯一标识
     */
    public String uuid;
    /**
     * 接收名称
     */
    public String fromPath;
    /**
     * 发送名称
     */
    public String toPath;

    @Override
    public int size() {
        return super.size()
                + MessageCodec.sizeOfLong(offset)
                + MessageCodec.sizeOfString(uuid)
                + MessageCodec.sizeOfString(fromPath)
                + MessageCodec.sizeOfString(toPath);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
        offset = MessageCodec.readLong(buffer);
        uuid = MessageCodec.readString(buffer);
        fromPath = MessageCodec.readString(buffer);
        toPath = MessageCodec.readString(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        // write sends offset before the strings, matching read. Reordering either side alone would
        // misparse every field after the change.
        super.writeHeader(buffer, MessageCodec.Opcode.COPY_RESUME);
        MessageCodec.writeLong(buffer, offset);
        MessageCodec.writeString(buffer, uuid);
        MessageCodec.writeString(buffer, fromPath);
        MessageCodec.writeString(buffer, toPath);
        MessageCodec.patchLength(buffer);
    }
}
