/*
 * Request naming a source file by path and name and a destination by path and name, plus the file
 * size and a checksum string. Fields go on the wire in declaration order. If the body ends early,
 * fileSize reads back as 0 and the strings as "", and null strings are sent as empty.
 */
package app.protocol;

import static app.protocol.MessageCodec.*;

import java.nio.ByteBuffer;

public class RsyncRequest extends BaseMessage implements Addressed {
    public String path;
    public String name;
    public String destinationPath;
    public String destinationName;
    public long fileSize;
    public String checksum;

    @Override
    public int size() {
        return super.size() +
                sizeOfString(path) +
                sizeOfString(name) +
                sizeOfString(destinationPath) +
                sizeOfString(destinationName) +
                sizeOfLong(fileSize) +
                sizeOfString(checksum);
    }

    @Override
    public void read(ByteBuffer buf) {
        super.read(buf);
        path = readString(buf);
        name = readString(buf);
        destinationPath = readString(buf);
        destinationName = readString(buf);
        // readLong yields 0 instead of throwing when fewer than 8 bytes remain.
        fileSize = readLong(buf);
        checksum = readString(buf);
    }

    @Override
    public void write(ByteBuffer buf) {
        super.writeHeader(buf, MessageCodec.Opcode.RSYNC_REQUEST);
        writeString(buf, path);
        writeString(buf, name);
        writeString(buf, destinationPath);
        writeString(buf, destinationName);
        writeLong(buf, fileSize);
        writeString(buf, checksum);
        patchLength(buf);
    }

}
