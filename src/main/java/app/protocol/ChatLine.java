/*
 * Carries one chat line as five strings, nick, text, room, mode and target, after the common
 * header. size, read and write cover the same five fields in the same order. That shared order is
 * what lets read take back, field for field, a buffer that write produced.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class ChatLine extends BaseMessage {
    /**
     * 昵称
     */
    public String nick;
    /**
     * 当前输入行的文本
     */
    public String text;
    /**
     * 房间ID
     */
    public String room;
    /**
     * 消息模式
     */
    public String mode;
    public String target;

    @Override
    public int size() {
        return super.size()
                + MessageCodec.sizeOfString(this.nick)
                + MessageCodec.sizeOfString(this.text)
                + MessageCodec.sizeOfString(this.room)
                + MessageCodec.sizeOfString(this.mode)
                + MessageCodec.sizeOfString(this.target);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
        this.nick = MessageCodec.readString(buffer);
        this.text = MessageCodec.readString(buffer);
        this.room = MessageCodec.readString(buffer);
        this.mode = MessageCodec.readString(buffer);
        this.target = MessageCodec.readString(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        // The header, tagged CHAT_LINE, goes in first. patchLength runs only after the last
        // string, so it is called once the whole body is in the buffer.
        super.writeHeader(buffer, MessageCodec.Opcode.CHAT_LINE);
        MessageCodec.writeString(buffer, this.nick);
        MessageCodec.writeString(buffer, this.text);
        MessageCodec.writeString(buffer, this.room);
        MessageCodec.writeString(buffer, this.mode);
        MessageCodec.writeString(buffer, this.target);
        MessageCodec.patchLength(buffer);
    }
}
