package app.protocol;

import d.a.a_2;
import d.a.b_2;
import d.a.c_2;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Ticket reply that can be built from the binary message through read or from JSON through
 * parseJson.
 */
public class TicketResponse extends BaseMessage implements Addressed, SelfTyped<TicketResponse> {
    /**
     * 状态
     */
    public int status;
    /**
     * 原因
     */
    public String reason;
    /**
     * 票据
     */
    public String ticket;
    /**
     * Starts as an empty list; parseJson and read both replace it.
     */
    public List<String> paths = new ArrayList<>();

    @Override
    public int size() {
        return super.size()
                + MessageCodec.sizeOfInt(status)
                + MessageCodec.sizeOfString(reason)
                + MessageCodec.sizeOfString(ticket)
                + MessageCodec.sizeOfStringList(paths);
    }

    /**
     * Fills this object from json and returns it for chaining. A b_2 from parsing becomes an
     * IllegalArgumentException.
     */
    public TicketResponse parseJson(String json) {
        try {
            c_2 obj = new c_2(json);
            this.status = obj.b("status");
            this.reason = obj.f("reason");
            this.ticket = obj.f("ticket");
            this.paths = MessageCodec.jsonArrayToList(obj.c("paths"));
            return this;
        } catch (b_2 e) {
            throw new IllegalArgumentException("can't parse jsonStr", e);
        }
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);

        this.status = MessageCodec.readCount(buffer);
        this.reason = MessageCodec.readString(buffer);
        this.ticket = MessageCodec.readString(buffer);
        this.paths = MessageCodec.readStringList(buffer);
    }

    /**
     * Writes the same four keys that parseJson reads.
     */
    public c_2 toJson() {
        c_2 obj = new c_2();
        try {
            obj.a("status", this.status);
            obj.a("reason", (Object) this.reason);
            obj.a("ticket", (Object) this.ticket);
            obj.a("paths", new a_2(this.paths));
        } catch (b_2 e) {
            throw new Error(e);
        }
        return obj;
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.TICKET_RESPONSE);

        MessageCodec.writeInt(buffer, this.status);
        MessageCodec.writeString(buffer, this.reason);
        MessageCodec.writeString(buffer, this.ticket);
        MessageCodec.writeStringList(buffer, this.paths);
        MessageCodec.patchLength(buffer);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
