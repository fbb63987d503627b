/*
 * Carries a ticket exchange between two peers: the local uuid, user and computer names, a
 * signature and a ticket, then the peer's uuid, user and computer names. On the wire these are
 * eight strings after the TICKET_REQUEST header, in declaration order, and read restores them in
 * that same order. toJson mirrors the same eight fields as keys, and toString returns that JSON
 * text.
 */
package app.protocol;

import org.json.JSONException;
import org.json.JSONObject;
import java.nio.ByteBuffer;

public class TicketRequest extends BaseMessage implements Addressed {
    /**
     * UUID
     */
    public String uuid;
    /**
     * 用户名
     */
    public String username;
    /**
     * 电脑名字
     */
    public String computerName;
    /**
     * 签名
     */
    public String signature;
    /**
     * 票据
     */
    public String ticket;
    /**
     * 对方UUID
     */
    public String peerUuid;
    /**
     * 对方用户名
     */
    public String peerUsername;
    /**
     * 对方电脑名字
     */
    public String peerComputer;

    /**
     * All eight fields are strings, so the size is the header plus eight string sizes, listed in
     * write order.
     */
    @Override
    public int size() {
        return super.size()
                + MessageCodec.sizeOfString(uuid)
                + MessageCodec.sizeOfString(username)
                + MessageCodec.sizeOfString(computerName)
                + MessageCodec.sizeOfString(signature)
                + MessageCodec.sizeOfString(ticket)
                + MessageCodec.sizeOfString(peerUuid)
                + MessageCodec.sizeOfString(peerUsername)
                + MessageCodec.sizeOfString(peerComputer);
    }

    @Override
    public void read(ByteBuffer buffer) {
        super.read(buffer);

        this.uuid = MessageCodec.readString(buffer);
        this.username = MessageCodec.readString(buffer);
        this.computerName = MessageCodec.readString(buffer);
        this.signature = MessageCodec.readString(buffer);
        this.ticket = MessageCodec.readString(buffer);
        this.peerUuid = MessageCodec.readString(buffer);
        this.peerUsername = MessageCodec.readString(buffer);
        this.peerComputer = MessageCodec.readString(buffer);
    }

    /**
     * Builds an object with one entry per field, keyed by field name. A JSONException thrown
     * while filling it is rethrown as Error, so callers see no checked exception.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so unset fields are absent from
            // the object rather than present as null.
            obj.put("uuid", this.uuid);
            obj.put("username", this.username);
            obj.put("computerName", this.computerName);
            obj.put("signature", this.signature);
            obj.put("ticket", this.ticket);
            obj.put("peerUuid", this.peerUuid);
            obj.put("peerUsername", this.peerUsername);
            obj.put("peerComputer", this.peerComputer);
        } catch (JSONException e) {
            throw new Error(e);
        }
        return obj;
    }

    @Override
    public void write(ByteBuffer buffer) {
        super.writeHeader(buffer, MessageCodec.Opcode.TICKET_REQUEST);

        // The order here is own identity first, then signature and ticket, then the peer's
        // identity. This is the order read expects.
        MessageCodec.writeString(buffer, this.uuid);
        MessageCodec.writeString(buffer, this.username);
        MessageCodec.writeString(buffer, this.computerName);
        MessageCodec.writeString(buffer, this.signature);
        MessageCodec.writeString(buffer, this.ticket);
        MessageCodec.writeString(buffer, this.peerUuid);
        MessageCodec.writeString(buffer, this.peerUsername);
        MessageCodec.writeString(buffer, this.peerComputer);
        MessageCodec.patchLength(buffer);
    }

    /**
     * Serialises through toJson, so the text has the same keys and leaves out null fields the same
     * way.
     */
    @Override
    public String toString() {
        return toJson().toString();
    }
}
