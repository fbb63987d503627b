/*
 * Announces a peer on the network: its uuid, user and computer names, a port, a timestamp and a
 * nonce. These are written after the DISCOVERY header as three strings, one int and two longs.
 * read consumes them in the same order, taking port through readCount, so size, read and write
 * must change together whenever a field is added or moved.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class Discovery extends BaseMessage {
    /**
     * UUID
     */
    public String uuid;
    /**
     * 用户名
     */
    public String username;
    /**
     * 计算机名
     */
    public String computerName;
    /**
     * 端口号
     */
    public int port;
    /**
     * 时间戳
     */
    public long timestamp;
    /**
     * 随机数
     */
    public long nonce;

    /**
     * Adds the header to each field's encoded size: port is counted as an int and timestamp and
     * nonce as longs. This matches the write calls one for one.
     */
    @Override
    public int size() {
        return super.size()
                + MessageCodec.sizeOfString(uuid)
                + MessageCodec.sizeOfString(username)
                + MessageCodec.sizeOfString(computerName)
                + MessageCodec.sizeOfInt(port)
                + MessageCodec.sizeOfLong(timestamp)
                + MessageCodec.sizeOfLong(nonce);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);

        this.uuid = MessageCodec.readString(buffer);
        this.username = MessageCodec.readString(buffer);
        this.computerName = MessageCodec.readString(buffer);
        this.port = MessageCodec.readCount(buffer);
        this.timestamp = MessageCodec.readLong(buffer);
        this.nonce = MessageCodec.readLong(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.DISCOVERY);

        MessageCodec.writeString(buffer, this.uuid);
        MessageCodec.writeString(buffer, this.username);
        MessageCodec.writeString(buffer, this.computerName);
        MessageCodec.writeInt(buffer, this.port);
        MessageCodec.writeLong(buffer, this.timestamp);
        MessageCodec.writeLong(buffer, this.nonce);
        MessageCodec.patchLength(buffer);
    }
}
