/*
 * Carries a client's uuid, user name, address, port, protocol, proxy host, key and up to 16 names
 * after the common header, in a field order that decode and encode must keep in step. Strings
 * travel as length-prefixed UTF-8 through PacketIo, so a null field is written as an empty string
 * and read back as one.
 */
package app.protocol2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ClientEcho extends BasePacket {
    public String uuid;
    public String userName;
    public String ip;
    public int port;
    public int protocol;
    public String proxyHost;
    public String key;
    public List<String> names = new ArrayList<>(16);

    public ClientEcho() {
        super(PacketIo.Opcode.clientEcho);
    }

    public ClientEcho(String uuid, String ip, int port) {
        super(PacketIo.Opcode.clientEcho);
        this.uuid = uuid;
        this.ip = ip;
        this.port = port;
    }

    public ClientEcho(String uuid, String userName, String ip, int port, int protocol, String proxyHost, String key) {
        super(PacketIo.Opcode.clientEcho);
        this.uuid = uuid;
        this.userName = userName;
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.proxyHost = proxyHost;
        this.key = key;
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
        // Clearing first lets the same instance be decoded again without keeping names from an
        // earlier packet.
        names.clear();
        // names follow until an empty string or the maximum of 16
        for (int i = 0; i < 16; i++) {
            String name = PacketIo.readString(data);
            if (name == null || name.equals("")) {
                break;
            }
            names.add(name);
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
        // Writes at most 16 names with no count or terminator; the decoder stops at the first
        // empty string, or when fewer than 4 bytes remain because readString then returns an empty
        // string, so an empty name in the list ends decoding there.
        int c = Math.min(16, names.size());
        for (int i = 0; i < c; i++) {
            PacketIo.writeString(data, names.get(i));
        }

    }


    @Override
    public String toString() {
        return String.format("ServerEcho userName: %s, key: %s", userName, key);
    }
}
