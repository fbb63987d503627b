/*
 * Carries two client uuids together with an address, port, protocol number and a proxy host and
 * port, all after the common header. decode mirrors encode field for field, so any added field
 * must go into both at the same position or every later field is read from the wrong bytes.
 */
package app.protocol2;

import java.nio.ByteBuffer;

public class ClientHole extends BasePacket {
    public String uuid;
    public String findUuid;
    public String ip;
    public int port;
    public int protocol;
    public String proxyHost;
    public int proxyPort;

    public ClientHole() {
        super(PacketIo.Opcode.clientHole);
    }

    public ClientHole(String uuid, String findUuid, String ip, int port, int protocol, String proxyHost, int proxyPort) {
        super(PacketIo.Opcode.clientHole);
        this.uuid = uuid;
        this.findUuid = findUuid;

        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    @Override
    public void decode(ByteBuffer data) {
        super.decode(data);
        uuid = PacketIo.readString(data);
        findUuid = PacketIo.readString(data);

        ip = PacketIo.readString(data);
        port = PacketIo.readInt(data);
        protocol = PacketIo.readInt(data);
        proxyHost = PacketIo.readString(data);
        // Ints read as 0 when fewer than 4 bytes remain, so a short packet leaves proxyPort 0
        // without an exception, while a string whose stated length exceeds what remains throws
        // BufferUnderflowException.
        proxyPort = PacketIo.readInt(data);
    }

    @Override
    public void encode(ByteBuffer data) {
        super.encode(data);
        PacketIo.writeString(data, uuid);
        PacketIo.writeString(data, findUuid);

        PacketIo.writeString(data, ip);
        PacketIo.writeInt(data, port);
        PacketIo.writeInt(data, protocol);
        PacketIo.writeString(data, proxyHost);
        PacketIo.writeInt(data, proxyPort);
    }


    @Override
    public String toString() {
        return String.format("ClientHole uuid:%s findUuid:%s ip:%s port:%d protocol:%d proxy:%s:%d", uuid, findUuid, ip, port, protocol, proxyHost, proxyPort);
    }

}
