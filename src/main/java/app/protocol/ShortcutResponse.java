/*
 * Replies to a shortcut request with an int status code, then the shortcut name and relative path,
 * after the SHORTCUT_RESPONSE header. The code comes first on the wire and is read back through
 * readCount before the two strings.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class ShortcutResponse extends BaseMessage implements Addressed {
    /**
     * 状态
     */
    public int code;
    /**
     * 快捷方式名称
     */
    public String name;
    /**
     * 相对路径
     */
    public String path;

    @Override
    public int size() {
        return super.size() + MessageCodec.sizeOfInt(code) + MessageCodec.sizeOfString(name) + MessageCodec.sizeOfString(path);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
        code = MessageCodec.readCount(buffer);
        name = MessageCodec.readString(buffer);
        path = MessageCodec.readString(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.SHORTCUT_RESPONSE);
        MessageCodec.writeInt(buffer, code);
        MessageCodec.writeString(buffer, name);
        MessageCodec.writeString(buffer, path);
        MessageCodec.patchLength(buffer);
    }
}
