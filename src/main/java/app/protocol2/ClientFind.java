/*
 * Carries the sender's uuid, a second uuid to look up, an address and port, a host name, a session
 * key and a 64-bit timestamp, in the order decode and encode share.
 */
package app.protocol2;

import java.nio.ByteBuffer;

public class ClientFind extends BasePacket {
    public String uuid;
    public String findUuid;
    public String ip;
    public int port;
    public String hostName;
    public String sessionKey;
    public long timestamp;

    public ClientFind() {
        super(PacketIo.Opcode.clientFind);
    }

    /**
     * Leaves hostName, sessionKey and timestamp at their defaults; encode writes the null strings
     * as empty strings.
     */
    public ClientFind(String uuid, String findUuid, String ip, int port) {
        super(PacketIo.Opcode.clientFind);
        this.uuid = uuid;
        this.findUuid = findUuid;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void decode(ByteBuffer data) {
        super.decode(data);
        uuid = PacketIo.readString(data);
        findUuid = PacketIo.readString(data);
        ip = PacketIo.readString(data);
        port = PacketIo.readInt(data);
        hostName = PacketIo.readString(data);
        sessionKey = PacketIo.readString(data);
        // readLong returns 0 when fewer than 8 bytes remain, so a packet cut before the timestamp
        // decodes with timestamp 0 rather than failing.
        timestamp = PacketIo.readLong(data);
    }

    @Override
    public void encode(ByteBuffer data) {
        super.encode(data);
        PacketIo.writeString(data, uuid);
        PacketIo.writeString(data, findUuid);
        PacketIo.writeString(data, ip);
        PacketIo.writeInt(data, port);
        PacketIo.writeString(data, hostName);
        PacketIo.writeString(data, sessionKey);
        PacketIo.writeLong(data, timestamp);
    }
}
