/*
 * Carries the same fields as the packet with opcode clientEcho, but puts a one-byte count before
 * the names instead of relying on an empty string to end them.
 */
package app.protocol2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ClientEcho2 extends BasePacket {
    public String uuid;
    public String userName;
    public String ip;
    public int port;

    public int protocol;
    public String proxyHost;
    public String key;
    public List<String> names = new ArrayList<>(16);

    public ClientEcho2() {
        super(PacketIo.Opcode.clientEcho2);
    }

    @Override
    public void decode(ByteBuffer data) {
        super.decode(data);
        uuid = PacketIo.readString(data);
        userName = PacketIo.readString(data);
        ip = PacketIo.readString(data);
        port = PacketIo.readInt(data);
        protocol = PacketIo.readInt(data);
        proxyHost = PacketIo.readString(data);
        key = PacketIo.readString(data);
        // readByte yields 0 when the buffer is exhausted, so a truncated packet decodes with no
        // names, and a negative count also reads none.
        byte c = PacketIo.readByte(data);
        names.clear();
        for (int i = 0; i < c; i++) {
            names.add(PacketIo.readString(data));
        }
    }

    @Override
    public void encode(ByteBuffer data) {
        super.encode(data);
        PacketIo.writeString(data, uuid);
        PacketIo.writeString(data, userName);
        PacketIo.writeString(data, ip);
        PacketIo.writeInt(data, port);
        PacketIo.writeInt(data, protocol);
        PacketIo.writeString(data, proxyHost);
        PacketIo.writeString(data, key);
        // Capping at 16 keeps the count inside a byte; for example 20 names write a count of 16
        // followed by the first 16 names.
        int c = Math.min(16, names.size());
        data.put((byte)c);
        for (int i = 0; i < c; i++) {
            PacketIo.writeString(data, names.get(i));
        }

    }


}
