/*
 * Carries, for one channel, an acknowledged sequence number and a window value as two ints after
 * the header; both read as 0 if the packet is cut short.
 */
package app.protocol2;

import java.nio.ByteBuffer;

public class DataAck2 extends BasePacket {

    public int ackedSeq;
    public int window;

    public DataAck2() {
        super(PacketIo.Opcode.dataAck2);
    }

    public DataAck2(int channel) {
        super(PacketIo.Opcode.dataAck2);
        this.channel = channel;
    }

    @Override
    public void decode(ByteBuffer data) {
        super.decode(data);
        ackedSeq = PacketIo.readInt(data);
        window = PacketIo.readInt(data);
    }

    @Override
    public void encode(ByteBuffer data) {
        super.encode(data);
        PacketIo.writeInt(data, ackedSeq);
        PacketIo.writeInt(data, window);
    }
}
