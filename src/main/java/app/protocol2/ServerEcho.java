/*
 * Carries a result code, a remote IP string, two 64-bit values named challenge and nonce, and an
 * int of flags after the header, in the order decode and encode share.
 */
package app.protocol2;

import java.nio.ByteBuffer;

public class ServerEcho extends BasePacket {
    public int code;
    public String remoteIp;
    public long challenge;
    public long nonce;
    public int flags;

    public ServerEcho() {
        super(PacketIo.Opcode.serverEcho);
    }

    @Override
    public void decode(ByteBuffer data) {
        super.decode(data);
        code = PacketIo.readInt(data);
        // The longs and the flags read as 0 when the buffer ends early, so a short reply yields
        // zeros rather than an exception.
        remoteIp = PacketIo.readString(data);
        challenge = PacketIo.readLong(data);
        nonce = PacketIo.readLong(data);
        flags = PacketIo.readInt(data);
    }

    @Override
    public void encode(ByteBuffer data) {
        super.encode(data);
        PacketIo.writeInt(data, code);
        PacketIo.writeString(data, remoteIp);
        PacketIo.writeLong(data, challenge);
        PacketIo.writeLong(data, nonce);
        PacketIo.writeInt(data, flags);
    }

    @Override
    public String toString() {
        return String.format("ServerEcho code: %s, remoteIp: %s, challenge: %s", code, remoteIp, challenge);
    }
}
