/*
 * Names a shortcut in one string after the SHORTCUT header. size, read and write each handle only
 * that string.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class Shortcut extends BaseMessage implements Command {
    /**
     * 快捷方式名称
     */
    public String shortcutName;

    @Override
    public int size() {
        return super.size() + MessageCodec.sizeOfString(shortcutName);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
        shortcutName = MessageCodec.readString(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.SHORTCUT);
        MessageCodec.writeString(buffer, shortcutName);
        MessageCodec.patchLength(buffer);
    }
}
