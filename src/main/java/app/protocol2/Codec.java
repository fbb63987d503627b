/*
 * Carries a single byte after the header, set from the constructor's argument and written and read
 * without any length prefix.
 */
package app.protocol2;

import java.nio.ByteBuffer;
import java.util.Locale;

public class Codec extends BasePacket {
    public byte key;

    public Codec() {
        super(PacketIo.Opcode.codec);
    }

    public Codec(byte algorithm) {
        super(PacketIo.Opcode.codec);
        this.key = algorithm;
    }

    @Override
    public void decode(ByteBuffer data) {
        super.decode(data);
        // Reads the byte directly rather than through PacketIo, so a packet with nothing left
        // after the header throws BufferUnderflowException here.
        key = data.get();
    }

    @Override
    public void encode(ByteBuffer data) {
        super.encode(data);
        data.put(key);
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "Codec key:%d", key);
    }
}
