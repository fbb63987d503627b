/*
 * Frames a chunk of data written at an offset in file id. The frame is the header, id, offset and
 * length, followed by length payload bytes that this class neither copies in nor copies out. write
 * moves past the payload space without filling it, and read skips over the payload.
 */
package app.protocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FileWrite extends BaseMessage {

    public int id;
    public long offset;
    public int length;

    /**
     * Gives the framing size without payload, computed from zero-valued fields, so the result does
     * not depend on this object's values.
     */
    public static int fixedSize() {
        return MessageCodec.headerSize() + MessageCodec.sizeOfInt(0) + MessageCodec.sizeOfLong(0L) + MessageCodec.sizeOfInt(0);
    }

    @Override
    public int size() {
        // Unlike fixedSize, this includes the payload by adding length to the encoded fields.
        return super.size() + MessageCodec.sizeOfInt(this.id) + MessageCodec.sizeOfLong(this.offset) + MessageCodec.sizeOfInt(this.length) + this.length;
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);

        this.id = MessageCodec.readCount(buffer);
        this.offset = MessageCodec.readLong(buffer);
        this.length = MessageCodec.readCount(buffer);

        // the payload bytes are skipped, not copied
        ((Buffer) buffer).position(buffer.position() + this.length);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.FILE_WRITE);

        MessageCodec.writeInt(buffer, this.id);
        MessageCodec.writeLong(buffer, this.offset);
        MessageCodec.writeInt(buffer, this.length);

        // space is reserved for the payload, which is filled in elsewhere
        ((Buffer) buffer).position(buffer.position() + this.length);

        MessageCodec.patchLength(buffer);
    }
}
