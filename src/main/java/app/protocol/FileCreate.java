/*
 * Announces a file to be created: uuid, name, size, type, chunk size and count, relative path,
 * hash, modification time, and a block count and block size. Everything follows the FILE_CREATE
 * header in declaration order as strings, longs and ints. size, read and write name the fields in
 * that same order.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class FileCreate extends BaseMessage {
    /**
     * UUID
     */
    public String uuid;
    /**
     * 文件名
     */
    public String name;
    /**
     * 文件大小
     */
    public long size;
    /**
     * 文件类型
     */
    public int type;
    /**
     * 分块大小
     */
    public int chunkSize;
    /**
     * 分块数量
     */
    public int chunkCount;
    /**
     * 相对路径
     */
    public String path;
    /**
     * hash值
     */
    public String hash;
    /**
     * 修改时间
     */
    public long modified;
    /**
     * blockCount and blockSize are separate ints from chunkCount and chunkSize. They are encoded
     * last, after modified.
     */
    public int blockCount;
    public int blockSize;

    @Override
    public int size() {
        return super.size()
                + MessageCodec.sizeOfString(uuid)
                + MessageCodec.sizeOfString(name)
                + MessageCodec.sizeOfLong(size)
                + MessageCodec.sizeOfInt(type)
                + MessageCodec.sizeOfInt(chunkSize)
                + MessageCodec.sizeOfInt(chunkCount)
                + MessageCodec.sizeOfString(path)
                + MessageCodec.sizeOfString(hash)
                + MessageCodec.sizeOfLong(modified)
                + MessageCodec.sizeOfInt(blockCount)
                + MessageCodec.sizeOfInt(blockSize);
    }

    /**
     * Each int field comes back through readCount and each long through readLong, matching the
     * writeInt and writeLong calls in write one for one. A field moved on one side only shifts
     * every later value.
     */
    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
        uuid = MessageCodec.readString(buffer);
        name = MessageCodec.readString(buffer);
        size = MessageCodec.readLong(buffer);
        type = MessageCodec.readCount(buffer);
        chunkSize = MessageCodec.readCount(buffer);
        chunkCount = MessageCodec.readCount(buffer);
        path = MessageCodec.readString(buffer);
        hash = MessageCodec.readString(buffer);
        modified = MessageCodec.readLong(buffer);
        blockCount = MessageCodec.readCount(buffer);
        blockSize = MessageCodec.readCount(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        // The header, tagged FILE_CREATE, precedes the body, and patchLength runs after blockSize,
        // the last field.
        super.writeHeader(buffer, MessageCodec.Opcode.FILE_CREATE);
        MessageCodec.writeString(buffer, uuid);
        MessageCodec.writeString(buffer, name);
        MessageCodec.writeLong(buffer, size);
        MessageCodec.writeInt(buffer, type);
        MessageCodec.writeInt(buffer, chunkSize);
        MessageCodec.writeInt(buffer, chunkCount);
        MessageCodec.writeString(buffer, path);
        MessageCodec.writeString(buffer, hash);
        MessageCodec.writeLong(buffer, modified);
        MessageCodec.writeInt(buffer, blockCount);
        MessageCodec.writeInt(buffer, blockSize);
        MessageCodec.patchLength(buffer);
    }
}
