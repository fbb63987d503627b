/*
 * Response listing folder names under a path, sent as the path, an int count and then that many
 * strings.
 */
package app.protocol;

import static app.protocol.MessageCodec.*;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class FoldersResponse extends BaseMessage implements Addressed {
    public String path;
    public String[] folders;

    @Override
    public int size() {
        int s = super.size() + sizeOfString(path) + sizeOfInt(folders.length);
        for (String f : folders)
            s += sizeOfString(f);
        return s;
    }

    @Override
    public void read(ByteBuffer buf) {
        super.read(buf);
        path = readString(buf);
        // readCount yields 0 when fewer than 4 bytes remain, so a body that ends after the path
        // decodes as an empty folder list.
        int n = readCount(buf);
        // Each folder string needs at least its 4-byte length, so with 40 bytes left at most 10
        // folders are accepted.
        if (n < 0 || n > buf.remaining() / 4)
            throw new BufferUnderflowException();
        folders = new String[n];
        for (int i = 0; i < n; i++)
            folders[i] = readString(buf);
    }

    @Override
    public void write(ByteBuffer buf) {
        super.writeHeader(buf, MessageCodec.Opcode.FOLDERS_RESPONSE);
        writeString(buf, path);
        writeInt(buf, folders.length);
        for (String f : folders)
            writeString(buf, f);
        patchLength(buf);
    }

    @Override
    public String toString() {
        return String.format("FOLDERS_RESPONSE path=%s, num folders=%d",
                path, folders.length);
    }

}
