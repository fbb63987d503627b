/*
 * Offers a list of files from a peer identified by uuid, user and computer names, along with an
 * encryption flag. The body follows the SEND header as three strings, the flag as an int, and the
 * file list.
 */
package app.protocol;

import java.nio.ByteBuffer;
import java.util.List;

public class SendMessage extends BaseMessage implements SelfTyped<SendMessage> {
    /**
     * UUID
     */
    public String uuid;
    /**
     * 用户名称
     */
    public String username;
    /**
     * 计算机名字
     */
    public String computerName;
    /**
     * 布尔标志，按int传输
     */
    public boolean encrypted;
    /**
     * 文件列表
     */
    public List<String> files;

    @Override
    public int size() {
        // The flag is sized as the int it is written as, 1 or 0.
        return super.size()
                + MessageCodec.sizeOfString(uuid)
                + MessageCodec.sizeOfString(username)
                + MessageCodec.sizeOfString(computerName)
                + MessageCodec.sizeOfInt(encrypted ? 1 : 0)
                + MessageCodec.sizeOfStringList(files);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);

        this.uuid = MessageCodec.readString(buffer);
        this.username = MessageCodec.readString(buffer);
        this.computerName = MessageCodec.readString(buffer);
        // Any non-zero int counts as true, so a 2 reads as encrypted, while write only ever sends
        // 1 or 0.
        this.encrypted = MessageCodec.readCount(buffer) != 0;
        this.files = MessageCodec.readStringList(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.SEND);
        MessageCodec.writeString(buffer, this.uuid);
        MessageCodec.writeString(buffer, this.username);
        MessageCodec.writeString(buffer, this.computerName);
        MessageCodec.writeInt(buffer, encrypted ? 1 : 0);
        MessageCodec.writeStringList(buffer, this.files);
        MessageCodec.patchLength(buffer);
    }
}
