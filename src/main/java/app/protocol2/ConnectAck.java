/*
 * Carries, for one channel, the source and target ports and a message string, written after the
 * header in the order decode reads them back.
 */
package app.protocol2;

import java.nio.ByteBuffer;

public class ConnectAck extends BasePacket {
    public int sourcePort;
    public int targetPort;
    public String message;

    public ConnectAck() {
        super(PacketIo.Opcode.connectAck);
    }

    public ConnectAck(int channel, int sourcePort, int targetPort, String message) {
        super(PacketIo.Opcode.connectAck);
        this.channel = channel;
        this.sourcePort = sourcePort;
        this.targetPort = targetPort;
        this.message = message;
    }

    @Override
    public void decode(ByteBuffer data) {
        super.decode(data);
        sourcePort = PacketIo.readInt(data);
        targetPort = PacketIo.readInt(data);
        // A message missing because fewer than four bytes remain decodes as an empty string, as
        // does a null message after encoding.
        message = PacketIo.readString(data);
    }

    @Override
    public void encode(ByteBuffer data) {
        super.encode(data);
        PacketIo.writeInt(data, sourcePort);
        PacketIo.writeInt(data, targetPort);
        PacketIo.writeString(data, message);
    }
}
