/*
 * Provides the primitive wire codecs all packets share and turns an incoming buffer into a packet:
 * the first byte is an Opcode ordinal that selects a class, which is instantiated reflectively and
 * then decodes the rest. Ints and longs are written raw and strings as a four-byte byte count
 * followed by UTF-8. The byte, int, long and string readers return 0 or an empty string when too
 * few bytes remain, instead of throwing.
 */
package app.protocol2;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class PacketIo {
    private static final Charset charset = Charset.forName("utf-8");

    public static String decodeString(byte[] bytes) {
        return charset.decode(ByteBuffer.wrap(bytes)).toString();
    }

    public static void writeInt(ByteBuffer data, int value) {
        data.putInt(value);
    }

    public static void writeLong(ByteBuffer data, long value) {
        data.putLong(value);
    }

    public static void writeString(ByteBuffer data, String value) {
        if (value == null) {
            value = "";
        }
        byte[] bytes = encodeString(value);
        data.putInt(bytes.length);
        data.put(bytes);

    }

    public static byte[] encodeString(String value) {
        ByteBuffer b = charset.encode(value);
        // The encoder's backing array can be longer than the encoded text, so only the first limit
        // bytes are copied.
        byte[] bytes = new byte[b.limit()];
        System.arraycopy(b.array(), 0, bytes, 0, bytes.length);
        return bytes;
    }

    public static byte readByte(ByteBuffer data) {
        if (data.remaining() < 1) {
            return 0;
        }
        return data.get();
    }

    public static int readInt(ByteBuffer data) {
        if (data.remaining() < 4) {
            return 0;
        }

        return data.getInt();
    }

    public static long readLong(ByteBuffer data) {
        if (data.remaining() < 8) {
            return 0;
        }

        return data.getLong();
    }

    public static Packet readPacket(ByteBuffer data) {
        byte index = data.get();
        if (index < 0 || index >= Opcode.values().length) {
            throw new IllegalArgumentException("Unknown opcode: " + index);
        }
        Opcode opcode = Opcode.values()[index];
        // Returns null when the class cannot be instantiated, for example without an accessible
        // no-argument constructor.
        Packet packet = opcode.createPacket();
        if (packet == null) {
            return null;
        }

        packet.decode(data);
        return packet;
    }

    public static Packet readPacketFlipped(ByteBuffer data) {
        ((Buffer) data).flip();
        return readPacket(data);
    }

    public static String readString(ByteBuffer data) {
        if (data.remaining() < 4) {
            return "";
        }

        int len = data.getInt();
        if (len < 0 || len > data.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[len];
        data.get(bytes);
        return decodeString(bytes);
    }

    /**
     * Ordinals are the wire opcode byte, so connect is 0 and clientEcho2 is 11; reordering or
     * inserting constants changes what every peer decodes.
     */
    public enum Opcode {
        connect(Connect.class),
        connectAck(ConnectAck.class),
        data(Data.class),
        close(Close.class),
        clientEcho(ClientEcho.class),
        clientFind(ClientFind.class),
        clientHole(ClientHole.class),
        serverEcho(ServerEcho.class),
        dataAck2(DataAck2.class),
        proxy(Proxy.class),
        codec(Codec.class),
        clientEcho2(ClientEcho2.class);

        Class<? extends Packet> type;

        Opcode(Class<? extends Packet> type) {
            this.type = type;
        }

        public Packet createPacket() {
            try {
                return type.newInstance();
            } catch (Exception ex) {
                return null;
            }
        }
    }
}
