/*
 * Message carrying per-block checksums of a file after the file's path, name, size and block size.
 * Each block has a rolling sum and a strong hash stored as two longs. The block table is optional:
 * when rollingSums is null, neither a count nor any entries are written, and read() leaves both
 * arrays null when nothing follows the block size.
 */
package app.protocol;

import static app.protocol.MessageCodec.*;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class RsyncChecksums extends BaseMessage {
    public String path;
    public String name;
    public long fileSize;
    public int blockSize;
    public long[] rollingSums;
    public long[] strongHashes;

    @Override
    public int size() {
        int s = super.size() +
                sizeOfString(path) +
                sizeOfString(name) +
                sizeOfLong(fileSize) +
                sizeOfInt(blockSize);
        if (rollingSums != null)
            s += sizeOfInt(rollingSums.length) + rollingSums.length * 3 * sizeOfLong(0);
        return s;
    }

    @Override
    public void read(ByteBuffer buf) {
        super.read(buf);
        path = readString(buf);
        name = readString(buf);
        fileSize = readLong(buf);
        blockSize = readCount(buf);
        if (buf.hasRemaining()) {
            int c = readCount(buf);
            // A block needs 24 bytes (three longs), so a count that cannot fit in the remaining
            // bytes is rejected before allocation.
            if (c < 0 || c > buf.remaining() / 24)
                throw new BufferUnderflowException();
            rollingSums = new long[c];
            // strongHashes holds two longs per block, at indexes 2i and 2i+1.
            strongHashes = new long[c * 2];
            for (int i = 0; i < c; i++) {
                rollingSums[i] = readLong(buf);
                strongHashes[2 * i] = readLong(buf);
                strongHashes[2 * i + 1] = readLong(buf);
            }
        }
    }

    @Override
    public void write(ByteBuffer buf) {
        super.writeHeader(buf, MessageCodec.Opcode.RSYNC_CHECKSUMS);
        writeString(buf, path);
        writeString(buf, name);
        writeLong(buf, fileSize);
        writeInt(buf, blockSize);
        if (rollingSums != null) {
            writeInt(buf, rollingSums.length);
            // Each block is written as the rolling sum followed by both hash longs, so
            // strongHashes must hold at least twice as many entries as rollingSums.
            for (int i = 0; i < rollingSums.length; i++) {
                writeLong(buf, rollingSums[i]);
                writeLong(buf, strongHashes[2 * i]);
                writeLong(buf, strongHashes[2 * i + 1]);
            }
        }
        patchLength(buf);
    }

}
