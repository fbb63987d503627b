/*
 * Answers a ticket request with a status, a reason, a ticket and a list of paths, and converts
 * both to and from JSON as well as the binary form. On the wire the body follows the
 * TICKET_RESPONSE header as an int, two strings and a string list. read and write keep that order.
 */
package app.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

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
     * paths starts as an empty list so a fresh response always holds a list. read and parseJson
     * replace the list rather than add to it.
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
     * Fills this object from json and returns it for chaining. A JSONException from parsing becomes
     * an IllegalArgumentException.
     */
    public TicketResponse parseJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // status and paths are required: getInt and getJSONArray throw on a missing key, which
            // becomes the IllegalArgumentException below. optString accepts a missing reason or
            // ticket without failing.
            this.status = obj.getInt("status");
            this.reason = obj.optString("reason");
            this.ticket = obj.optString("ticket");
            this.paths = MessageCodec.jsonArrayToList(obj.getJSONArray("paths"));
            return this;
        } catch (JSONException e) {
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
     * Builds the same four keys that parseJson reads, with paths as a JSON array. A JSONException
     * here is rethrown as Error, so callers see no checked exception.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("status", this.status);
            obj.put("reason", this.reason);
            obj.put("ticket", this.ticket);
            obj.put("paths", new JSONArray(this.paths));
        } catch (JSONException e) {
            throw new Error(e);
        }
        return obj;
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.TICKET_RESPONSE);

        // status goes first as an int, matching the readCount call in read, followed by reason,
        // ticket and the path list.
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
