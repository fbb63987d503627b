/*
 * Holds the header every packet carries and writes it as one opcode byte, then channel and
 * sequence as four-byte ints, nine bytes in all; subclasses append their own fields after calling
 * super.
 */
package app.protocol2;

import java.nio.ByteBuffer;

public abstract class BasePacket implements Packet {
    public PacketIo.Opcode opcode;
    public int channel;
    public int sequence;

    public BasePacket(PacketIo.Opcode opcode) {
        this.opcode = opcode;
    }

    @Override
    public int getSequence() {
        return sequence;
    }

    @Override
    public int getChannel() {
        return channel;
    }

    @Override
    public PacketIo.Opcode getOpcode() {
        return opcode;
    }

    /**
     * Reads only channel and sequence, because PacketIo.readPacket has already consumed the opcode
     * byte to choose the subclass.
     */
    public void decode(ByteBuffer data) {
        channel = PacketIo.readInt(data);
        sequence = PacketIo.readInt(data);
    }

    @Override
    public void encode(ByteBuffer data) {
        data.put((byte)opcode.ordinal());
        data.putInt(channel);
        data.putInt(sequence);
    }

    public String toString() {
        return String.format("%s seq=%d ch=%d", opcode, sequence, channel);
    }
}
