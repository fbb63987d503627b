/*
 * Carries a socket address after the header as one family byte, a 16-byte address field and a
 * four-byte port. setAddress fills these from an InetSocketAddress and toSocketAddress rebuilds
 * one, returning null when the stored bytes are not a valid address length.
 */
package app.protocol2;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class Proxy extends BasePacket {
    // IPv4 addresses are padded to the 16 bytes of an IPv6 address
    private static final byte[] padding = new byte[12];
    public byte addressFamily;
    public byte[] address;
    public int port;

    public Proxy() {
        super(PacketIo.Opcode.proxy);
    }

    public void setAddress(InetSocketAddress a) {
        address = a.getAddress().getAddress();
        // A 4-byte address is marked family 4 and any other length, in practice 16, is marked 6.
        addressFamily = address.length == 4 ? (byte) 4 : (byte) 6;
        port = a.getPort();
    }

    @Override
    public void decode(ByteBuffer data) {
        super.decode(data);
        addressFamily = data.get();
        // Family 4 reads 4 address bytes then skips 12 padding bytes into the shared padding
        // array, while any other family byte reads 16, so both layouts take 16 bytes.
        address = new byte[addressFamily == 4 ? 4 : 16];
        data.get(address);
        if (addressFamily == 4) {
            data.get(padding);
        }
        port = PacketIo.readInt(data);
    }

    @Override
    public void encode(ByteBuffer data) {
        super.encode(data);
        data.put(addressFamily);
        data.put(address);
        if (addressFamily == 4) {
            data.put(padding);
        }
        PacketIo.writeInt(data, port);
    }

    public void clearAddress() {
        address =  null;
    }

    public InetSocketAddress toSocketAddress() {
        try {
            return new InetSocketAddress(InetAddress.getByAddress(address), port);
        } catch (UnknownHostException ex) {
            return null;
        }
    }

    public boolean hasAddress() {
        return address != null;
    }

    public String toString() {
        return String.format(Locale.US, "Proxy to %d.%d.%d.%d:%d", address[0], address[1], address[2], address[3], port);

    }
}
