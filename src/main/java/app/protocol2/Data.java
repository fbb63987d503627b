/*
 * Carries a slice of a byte buffer after the header, filling whatever space the output buffer has
 * left.
 */
package app.protocol2;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Data extends BasePacket {

    public ByteBuffer payload;

    public Data() {
        super(PacketIo.Opcode.data);
    }

    public Data(int channel, int sequence, ByteBuffer payload) {
        super(PacketIo.Opcode.data);
        this.channel = channel;
        this.sequence = sequence;
        this.payload = payload;
    }

    @Override
    public void decode(ByteBuffer data) {
        super.decode(data);
    }

    @Override
    public void encode(ByteBuffer data) {
        super.encode(data);
        // Copies as much as fits and advances the payload's position by that amount, so a
        // 1000-byte payload into 600 free bytes sends 600 and leaves 400.
        int size = Math.min(payload.remaining(), data.remaining());
        data.put(payload.array(), payload.position(), size);
        ((Buffer) payload).position(payload.position() + size);
    }
}
