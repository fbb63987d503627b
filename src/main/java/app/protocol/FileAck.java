/*
 * Acknowledges one file with an id, name, hash, resume offset and size, an optional raw path, a
 * modification time, a checksum, flags and a chunk count. Fields follow the FILE_ACK header in
 * declaration order, and read restores them in that order. resolvePath returns the raw path when
 * one is set and otherwise a name derived from the id.
 */
package app.protocol;

import app.hashing.HashAndNetUtil;
import java.nio.ByteBuffer;

public class FileAck extends BaseMessage {
    /**
     * 文件ID
     */
    public int id;
    /**
     * 文件名
     */
    public String name;
    /**
     * 文件hash
     */
    public String hash;
    /**
     * 断点续传
     */
    public long offset = -1;
    /**
     * 断点续传
     */
    public long size = -1;

    /**
     * 路径，为空时由id得出
     */
    public String rawPath;
    /**
     * modified and checksum are both longs, encoded between rawPath and flags.
     */
    public long modified;
    public long checksum;
    /**
     * 标志位
     */
    public int flags;
    public int chunks;

    @Override
    public int size() {
        return super.size()
                + MessageCodec.sizeOfInt(this.id)
                + MessageCodec.sizeOfString(this.name)
                + MessageCodec.sizeOfString(this.hash)
                + MessageCodec.sizeOfLong(this.offset)
                + MessageCodec.sizeOfLong(this.size)
                + MessageCodec.sizeOfString(this.rawPath)
                + MessageCodec.sizeOfLong(this.modified)
                + MessageCodec.sizeOfLong(this.checksum)
                + MessageCodec.sizeOfInt(this.flags)
                + MessageCodec.sizeOfInt(this.chunks);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);

        this.id = MessageCodec.readCount(buffer);
        this.name = MessageCodec.readString(buffer);
        this.hash = MessageCodec.readString(buffer);
        this.offset = MessageCodec.readLong(buffer);
        this.size = MessageCodec.readLong(buffer);
        this.rawPath = MessageCodec.readString(buffer);
        this.modified = MessageCodec.readLong(buffer);
        this.checksum = MessageCodec.readLong(buffer);
        this.flags = MessageCodec.readCount(buffer);
        this.chunks = MessageCodec.readCount(buffer);
    }

    /**
     * When rawPath is null or empty, as judged by HashAndNetUtil.isNullOrEmpty, the result comes
     * from MessageCodec.TransferStatus.nameOf(id). A non-empty rawPath is returned unchanged.
     */
    public String resolvePath() {
        if (HashAndNetUtil.isNullOrEmpty(this.rawPath)) {
            return MessageCodec.TransferStatus.nameOf(this.id);
        }
        return this.rawPath;
    }

    @Override
    public void write(ByteBuffer buffer) {
        // offset and size start at -1, so an ack whose sender never set them carries -1 for both.
        super.writeHeader(buffer, MessageCodec.Opcode.FILE_ACK);

        MessageCodec.writeInt(buffer, this.id);
        MessageCodec.writeString(buffer, this.name);
        MessageCodec.writeString(buffer, this.hash);
        MessageCodec.writeLong(buffer, this.offset);
        MessageCodec.writeLong(buffer, this.size);
        MessageCodec.writeString(buffer, this.rawPath);
        MessageCodec.writeLong(buffer, this.modified);
        MessageCodec.writeLong(buffer, this.checksum);
        MessageCodec.writeInt(buffer, this.flags);
        MessageCodec.writeInt(buffer, this.chunks);
        MessageCodec.patchLength(buffer);
    }
}
