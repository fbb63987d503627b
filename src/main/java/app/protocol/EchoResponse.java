/*
 * Answers an echo with the responder's uuid, user and computer names, IP, a name and port, the
 * echoed send time, a status, an error code and a received time. The body follows the
 * ECHO_RESPONSE header as five strings, an int, a long, two ints and a final long. read restores
 * the fields in exactly that order.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class EchoResponse extends BaseMessage implements Addressed {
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
     * IP地址
     */
    public String ip;
    /**
     * 回显名称
     */
    public String name;
    /**
     * 端口号
     */
    public int port;
    /**
     * 对方发送时间
     */
    public long sentTime;
    /**
     * 状态码
     */
    public int status;
    /**
     * 错误码
     */
    public int code;
    /**
     * receivedTime is the final long in the body, after code, and it sits last in size, read and
     * write alike.
     */
    public long receivedTime;

    /**
     * Counts sentTime and receivedTime as longs and port, status and code as ints, matching the
     * write calls one for one.
     */
    @Override
    public int size() {
        return super.size()
                + MessageCodec.sizeOfString(uuid)
                + MessageCodec.sizeOfString(username)
                + MessageCodec.sizeOfString(computerName)
                + MessageCodec.sizeOfString(ip)
                + MessageCodec.sizeOfString(name)
                + MessageCodec.sizeOfInt(port)
                + MessageCodec.sizeOfLong(sentTime)
                + MessageCodec.sizeOfInt(status)
                + MessageCodec.sizeOfInt(code)
                + MessageCodec.sizeOfLong(receivedTime);
    }

    /**
     * Reads into the same fields that write emits, in the same order. The three int fields, port,
     * status and code, go through readCount.
     */
    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
        uuid = MessageCodec.readString(buffer);
        username = MessageCodec.readString(buffer);
        computerName = MessageCodec.readString(buffer);
        ip = MessageCodec.readString(buffer);
        name = MessageCodec.readString(buffer);
        port = MessageCodec.readCount(buffer);
        sentTime = MessageCodec.readLong(buffer);
        status = MessageCodec.readCount(buffer);
        code = MessageCodec.readCount(buffer);
        receivedTime = MessageCodec.readLong(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.ECHO_RESPONSE);
        MessageCodec.writeString(buffer, uuid);
        MessageCodec.writeString(buffer, username);
        MessageCodec.writeString(buffer, computerName);
        MessageCodec.writeString(buffer, ip);
        MessageCodec.writeString(buffer, name);
        MessageCodec.writeInt(buffer, port);
        MessageCodec.writeLong(buffer, sentTime);
        MessageCodec.writeInt(buffer, status);
        MessageCodec.writeInt(buffer, code);
        MessageCodec.writeLong(buffer, receivedTime);
        MessageCodec.patchLength(buffer);
    }
}
