/*
 * Carries an echo probe from one peer: its identity strings, its own IP and port, a send time, a
 * nonce, and a text and tag to echo. Fields follow the ECHO_REQUEST header in declaration order:
 * four strings, an int, two longs and two strings. read, write and size all walk that order.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class EchoRequest extends BaseMessage {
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
     * 本机IP地址
     */
    public String ip;
    /**
     * 本机端口号
     */
    public int port;
    /**
     * 发送时间
     */
    public long sentTime;
    /**
     * 随机数
     */
    public long nonce;
    /**
     * 回显文本内容
     */
    public String text;
    /**
     * 回显标签
     */
    public String tag;

    /**
     * Each term matches one write call. Adding a field means adding it here, in read and in write,
     * all at the same position.
     */
    @Override
    public int size() {
        return super.size()
                + MessageCodec.sizeOfString(uuid)
                + MessageCodec.sizeOfString(username)
                + MessageCodec.sizeOfString(computerName)
                + MessageCodec.sizeOfString(ip)
                + MessageCodec.sizeOfInt(port)
                + MessageCodec.sizeOfLong(sentTime)
                + MessageCodec.sizeOfLong(nonce)
                + MessageCodec.sizeOfString(text)
                + MessageCodec.sizeOfString(tag);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
        uuid = MessageCodec.readString(buffer);
        username = MessageCodec.readString(buffer);
        computerName = MessageCodec.readString(buffer);
        ip = MessageCodec.readString(buffer);
        // port comes back through readCount, which pairs with the writeInt call for port in write.
        port = MessageCodec.readCount(buffer);
        sentTime = MessageCodec.readLong(buffer);
        nonce = MessageCodec.readLong(buffer);
        text = MessageCodec.readString(buffer);
        tag = MessageCodec.readString(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.ECHO_REQUEST);
        MessageCodec.writeString(buffer, uuid);
        MessageCodec.writeString(buffer, username);
        MessageCodec.writeString(buffer, computerName);
        MessageCodec.writeString(buffer, ip);
        MessageCodec.writeInt(buffer, port);
        MessageCodec.writeLong(buffer, sentTime);
        MessageCodec.writeLong(buffer, nonce);
        MessageCodec.writeString(buffer, text);
        MessageCodec.writeString(buffer, tag);
        // patchLength must stay the last call, after tag, so it runs once the body is complete.
        MessageCodec.patchLength(buffer);
    }
}
