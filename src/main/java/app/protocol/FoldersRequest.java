/*
 * Request carrying a name and a path as two strings; here the name comes before the path on the
 * wire, so read() and write() must keep that order.
 */
package app.protocol;

import static app.protocol.MessageCodec.*;

import java.nio.ByteBuffer;

public class FoldersRequest extends BaseMessage {
    public String name;
    public String path;

    @Override
    public int size() {
        return super.size() + sizeOfString(name) + sizeOfString(path);
    }

    @Override
    public void read(ByteBuffer buf) {
        super.read(buf);
        name = readString(buf);
        path = readString(buf);
    }

    @Override
    public void write(ByteBuffer buf) {
        super.writeHeader(buf, MessageCodec.Opcode.FOLDERS_REQUEST);
        writeString(buf, name);
        writeString(buf, path);
        patchLength(buf);
    }

    @Override
    public String toString() {
        // Only the path is shown; the name is left out.
        return String.format("FOLDERS_REQUEST path=%s", path);
    }

}
