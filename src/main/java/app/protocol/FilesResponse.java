/*
 * Response listing the entries under a path, each a name with a size and a time held in parallel
 * arrays; write() indexes all three together, so they must have equal length.
 */
package app.protocol;

import static app.protocol.MessageCodec.*;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class FilesResponse extends BaseMessage implements Addressed {
    public String path;
    public String[] names;
    public long[] sizes;
    public long[] times;

    @Override
    public int size() {
        int s = super.size() + sizeOfString(path) + sizeOfInt(names.length);
        for (String n : names)
            s += sizeOfString(n);
        // Each entry adds two 8-byte longs after its name; for example, 3 entries add 48 bytes on
        // top of their strings.
        return s + 2 * names.length * sizeOfLong(0);
    }

    @Override
    public void read(ByteBuffer buf) {
        super.read(buf);
        path = readString(buf);
        int n = buf.getInt();
        // Each entry needs at least 20 bytes (a 4-byte name length and two longs), so a count
        // above remaining/20 cannot fit and is rejected before the arrays are allocated.
        if (n < 0 || n > buf.remaining() / 20)
            throw new BufferUnderflowException();
        names = new String[n];
        sizes = new long[n];
        times = new long[n];
        for (int i = 0; i < n; i++) {
            names[i] = readString(buf);
            sizes[i] = buf.getLong();
            times[i] = buf.getLong();
        }
    }

    @Override
    public void write(ByteBuffer buf) {
        super.writeHeader(buf, MessageCodec.Opcode.FILES_RESPONSE);
        writeString(buf, path);
        buf.putInt(names.length);
        for (int i = 0; i < names.length; i++) {
            writeString(buf, names[i]);
            buf.putLong(sizes[i]);
            buf.putLong(times[i]);
        }
        patchLength(buf);
    }

}
