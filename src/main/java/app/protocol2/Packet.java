/*
 * Contract for every wire message: header accessors plus decoding from and encoding into a
 * ByteBuffer.
 */
package app.protocol2;

import java.nio.ByteBuffer;

public interface Packet {
    public int getChannel();
    public int getSequence();
    public PacketIo.Opcode getOpcode();
    public void decode(ByteBuffer data);
    public void encode(ByteBuffer data);
}
