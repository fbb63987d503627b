/*
 * Carries, for one channel, a source and a target port, a host name, a user name and a token,
 * written after the header as two ints then three length-prefixed strings.
 */
package app.protocol2;

import java.nio.ByteBuffer;

public class Connect extends BasePacket {
    public int sourcePort;
    public int targetPort;
    public String hostName;
    public String userName;
    public String token;

    public Connect() {
        super(PacketIo.Opcode.connect);
    }

    /**
     * Sets the channel in the header; sequence stays 0 unless assigned before encoding.
     */
    public Connect(int channel, int sourcePort, int targetPort, String hostName, String userName, String token) {
        super(PacketIo.Opcode.connect);
        this.channel = channel;
        this.sourcePort = sourcePort;
        this.targetPort = targetPort;
        this.hostName = hostName;
        this.userName = userName;
        this.token = token;
    }

    @Override
    public void decode(ByteBuffer data) {
        super.decode(data);
        sourcePort = PacketIo.readInt(data);
        targetPort = PacketIo.readInt(data);
        // The three strings must be read in the order encode writes them, each being a four-byte
        // length followed by that many UTF-8 bytes.
        hostName = PacketIo.readString(data);
        userName = PacketIo.readString(data);
        token = PacketIo.readString(data);
    }

    @Override
    public void encode(ByteBuffer data) {
        super.encode(data);
        PacketIo.writeInt(data, sourcePort);
        PacketIo.writeInt(data, targetPort);
        PacketIo.writeString(data, hostName);
        PacketIo.writeString(data, userName);
        PacketIo.writeString(data, token);
    }
}
