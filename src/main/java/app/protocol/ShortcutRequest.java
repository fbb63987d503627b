/*
 * Requests a shortcut by uuid, name and relative path, written as three strings after the
 * SHORTCUT_REQUEST header. read takes them back in the order write puts them, uuid first, and size
 * sums the same three fields.
 */
package app.protocol;

import java.nio.ByteBuffer;

/**
 * It implements Addressed in addition to the message methods.
 */
public class ShortcutRequest extends BaseMessage implements Addressed {
    /**
     * UUID
     */
    public String uuid;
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
        return super.size() + MessageCodec.sizeOfString(uuid) + MessageCodec.sizeOfString(name) + MessageCodec.sizeOfString(path);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
        uuid = MessageCodec.readString(buffer);
        name = MessageCodec.readString(buffer);
        path = MessageCodec.readString(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.SHORTCUT_REQUEST);
        MessageCodec.writeString(buffer, uuid);
        MessageCodec.writeString(buffer, name);
        MessageCodec.writeString(buffer, path);
        MessageCodec.patchLength(buffer);
    }
}
