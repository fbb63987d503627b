/*
 * Describes one file copy between two peers. It carries three UUIDs, a long transaction id, the
 * file name and both paths, a server address and port, direction and sync flags, a token, a
 * timeout, a priority and five spare strings. The fields go on the wire in declaration order after
 * the COPY_REQUEST header, and size, read and write must all list them identically. A request
 * built locally keeps timeoutMs at 2000 until read replaces it with the value that was sent.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class CopyRequest extends BaseMessage {
    /**
     * 自己的UUID
     */
    public String uuid;
    /**
     * 发送端的UUID
     */
    public String fromUuid;
    /**
     * 接收端的UUID
     */
    public String toUuid;
    /**
     * 事务ID
     */
    public long id;
    /**
     * 文件名
     */
    public String fileName;
    /**
     * 发送端文件路径
     */
    public String fromPath;
    /**
     * 接收端文件路径
     */
    public String toPath;
    /**
     * TCP服务器IP
     */
    public String serverIp;
    /**
     * TCP服务器端口
     */
    public int serverPort;
    /**
     * 复制方向【上传，下载】
     */
    public int direction;
    /**
     * 远程和本地是否设置同步文件夹
     */
    public int sync;
    /**
     * 令牌
     */
    public String token;
    /**
     * 复制完毕后确认超时时间
     */
    public int timeoutMs = 2000;
    /**
     * priority travels as an int right after timeoutMs, sent through writeInt and taken back
     * through readCount like the other int fields.
     */
    public int priority;
    /**
     * The five extra strings close the message. Each one is encoded whether it is set or not, so
     * their slots at the end of the body stay fixed.
     */
    public String extra1;
    public String extra2;
    public String extra3;
    public String extra4;
    public String extra5;

    /**
     * Adds the header size to the encoded size of each field, counting id as a long and
     * serverPort, direction, sync, timeoutMs and priority as ints. The total therefore matches
     * what write puts into the buffer.
     */
    @Override
    public int size() {
        return super.size()
                + MessageCodec.sizeOfString(uuid)
                + MessageCodec.sizeOfString(fromUuid)
                + MessageCodec.sizeOfString(toUuid)
                + MessageCodec.sizeOfLong(id)
                + MessageCodec.sizeOfString(fileName)
                + MessageCodec.sizeOfString(fromPath)
                + MessageCodec.sizeOfString(toPath)
                + MessageCodec.sizeOfString(serverIp)
                + MessageCodec.sizeOfInt(serverPort)
                + MessageCodec.sizeOfInt(direction)
                + MessageCodec.sizeOfInt(sync)
                + MessageCodec.sizeOfString(token)
                + MessageCodec.sizeOfInt(timeoutMs)
                + MessageCodec.sizeOfInt(priority)
                + MessageCodec.sizeOfString(extra1)
                + MessageCodec.sizeOfString(extra2)
                + MessageCodec.sizeOfString(extra3)
                + MessageCodec.sizeOfString(extra4)
                + MessageCodec.sizeOfString(extra5);
    }

    /**
     * Reads fields in exactly the order write emits them, with every int field coming back through
     * readCount. Moving or inserting a field here without the same change in write and size shifts
     * every later field by the wrong amount.
     */
    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
        uuid = MessageCodec.readString(buffer);
        fromUuid = MessageCodec.readString(buffer);
        toUuid = MessageCodec.readString(buffer);
        id = MessageCodec.readLong(buffer);
        fileName = MessageCodec.readString(buffer);
        fromPath = MessageCodec.readString(buffer);
        toPath = MessageCodec.readString(buffer);
        serverIp = MessageCodec.readString(buffer);
        serverPort = MessageCodec.readCount(buffer);
        direction = MessageCodec.readCount(buffer);
        sync = MessageCodec.readCount(buffer);
        token = MessageCodec.readString(buffer);
        timeoutMs = MessageCodec.readCount(buffer);
        priority = MessageCodec.readCount(buffer);
        extra1 = MessageCodec.readString(buffer);
        extra2 = MessageCodec.readString(buffer);
        extra3 = MessageCodec.readString(buffer);
        extra4 = MessageCodec.readString(buffer);
        extra5 = MessageCodec.readString(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        // The header, tagged COPY_REQUEST, comes first. patchLength is the final call, after
        // extra5, so it sees the complete body.
        super.writeHeader(buffer, MessageCodec.Opcode.COPY_REQUEST);
        MessageCodec.writeString(buffer, uuid);
        MessageCodec.writeString(buffer, fromUuid);
        MessageCodec.writeString(buffer, toUuid);
        MessageCodec.writeLong(buffer, id);
        MessageCodec.writeString(buffer, fileName);
        MessageCodec.writeString(buffer, fromPath);
        MessageCodec.writeString(buffer, toPath);
        MessageCodec.writeString(buffer, serverIp);
        MessageCodec.writeInt(buffer, serverPort);
        MessageCodec.writeInt(buffer, direction);
        MessageCodec.writeInt(buffer, sync);
        MessageCodec.writeString(buffer, token);
        MessageCodec.writeInt(buffer, timeoutMs);
        MessageCodec.writeInt(buffer, priority);
        MessageCodec.writeString(buffer, extra1);
        MessageCodec.writeString(buffer, extra2);
        MessageCodec.writeString(buffer, extra3);
        MessageCodec.writeString(buffer, extra4);
        MessageCodec.writeString(buffer, extra5);
        MessageCodec.patchLength(buffer);
    }

    /**
     * Formats only the addressing, path and flag fields, from uuid through sync. token, timeoutMs,
     * priority and the extras are left out of the text.
     */
    @Override
    public String toString() {
        return String.format("uuid=%s, fromUuid=%s, toUuid=%s, id=%s, fileName=%s, fromPath=%s, toPath=%s, serverIp=%s, serverPort=%s, direction=%s, sync=%s",
                uuid,
                fromUuid,
                toUuid,
                id,
                fileName,
                fromPath,
                toPath,
                serverIp,
                serverPort,
                direction,
                sync);
    }
}
