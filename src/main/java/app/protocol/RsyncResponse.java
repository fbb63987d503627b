/*
 * Response carrying an int status and a message string; a missing status reads as 0, and a missing
 * or null message reads as the empty string.
 */
package app.protocol;

import static app.protocol.MessageCodec.*;

import java.nio.ByteBuffer;

public class RsyncResponse extends BaseMessage {
    public int status;
    public String message;

    @Override
    public int size() {
        return super.size() + sizeOfInt(status) + sizeOfString(message);
    }

    @Override
    public void read(ByteBuffer buf) {
        super.read(buf);
        status = readCount(buf);
        message = readString(buf);
    }

    @Override
    public void write(ByteBuffer buf) {
        super.writeHeader(buf, MessageCodec.Opcode.RSYNC_RESPONSE);
        writeInt(buf, status);
        writeString(buf, message);
        // Runs last so that the length at offset 0 counts the status and message bytes.
        patchLength(buf);
    }
}
