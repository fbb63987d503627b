/*
 * Carries a channel number in the header and one reason string; a null reason is written as an
 * empty string and decodes as empty.
 */
package app.protocol2;

import java.nio.ByteBuffer;

public class Close extends BasePacket {
    public String reason;

    public Close() {
        super(PacketIo.Opcode.close);
    }

    public Close(int channel) {
        super(PacketIo.Opcode.close);
        this.channel = channel;
    }

    @Override
    public void decode(ByteBuffer data) {
        super.decode(data);
        reason = PacketIo.readString(data);
    }

    @Override
    public void encode(ByteBuffer data) {
        super.encode(data);
        PacketIo.writeString(data, reason);
    }
}
