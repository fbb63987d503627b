/*
 * Request carrying a path and a name as two length-prefixed strings after the header; size(),
 * read() and write() must list the fields in the same order.
 */
package app.protocol;

import static app.protocol.MessageCodec.*;

import java.nio.ByteBuffer;

public class FilesRequest extends BaseMessage {
    public String path;
    public String name;

    @Override
    public int size() {
        return super.size() + sizeOfString(path) + sizeOfString(name);
    }

    @Override
    public void read(ByteBuffer buf) {
        super.read(buf);
        path = readString(buf);
        name = readString(buf);
    }

    @Override
    public void write(ByteBuffer buf) {
        super.writeHeader(buf, MessageCodec.Opcode.FILES_REQUEST);
        writeString(buf, path);
        writeString(buf, name);
        // Runs last so that the length stored at offset 0 covers every byte put before it.
        patchLength(buf);
    }
}
