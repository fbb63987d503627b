/*
 * Returns the server's reply as one result string after the SEND_RESPONSE header. size, read and
 * write all handle that single field.
 */
package app.protocol;

import java.nio.ByteBuffer;

public class SendResponse extends BaseMessage implements Addressed {
    /**
     * 服务端回应
     */
    public String result;

    @Override
    public int size() {
        return super.size() + MessageCodec.sizeOfString(result);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);
        result = MessageCodec.readString(buffer);
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.SEND_RESPONSE);
        MessageCodec.writeString(buffer, result);
        MessageCodec.patchLength(buffer);
    }
}
