/*
 * Request message sent with the PLACES_REQUEST opcode, carrying a fixed sequence of strings, one
 * long and several ints. size(), read() and write() must list all fourteen fields in the same
 * order and with the same widths, or the receiver will misalign every later field. toJson()
 * renders the same fields as a JSON object, and toString() returns that JSON text.
 */
package app.protocol;

import static app.protocol.MessageCodec.*;

import org.json.JSONException;
import org.json.JSONObject;
import java.nio.ByteBuffer;

public class PlaceUpdate extends BaseMessage implements Addressed {
    public String uuid;
    public String username;
    public String computerName;
    public String signature;
    public String path;
    public long lastUpdate;
    public int firstFile;
    public int maxFiles;
    public String file;
    public int action;
    public String peerUuid;
    public String peerUsername;
    public String peerComputer;
    public int thumbSize;

    @Override
    public int size() {
        return super.size()
                + sizeOfString(uuid) + sizeOfString(username) + sizeOfString(computerName)
                + sizeOfString(signature) + sizeOfString(path)
                + sizeOfLong(lastUpdate) + sizeOfInt(firstFile) + sizeOfInt(maxFiles)
                + sizeOfString(file) + sizeOfInt(action)
                + sizeOfString(peerUuid) + sizeOfString(peerUsername) + sizeOfString(peerComputer)
                + sizeOfInt(thumbSize);
    }

    @Override
    public void read(ByteBuffer buf) {
        super.read(buf);
        uuid = readString(buf);
        username = readString(buf);
        computerName = readString(buf);
        signature = readString(buf);
        path = readString(buf);
        // Fields read with readLong or readCount fall back to 0, and strings to "", when the body
        // ends early, so a shorter body still decodes with defaults.
        lastUpdate = readLong(buf);
        // readCount serves here as a plain int read; it returns 0 only when fewer than 4 bytes
        // remain.
        firstFile = readCount(buf);
        maxFiles = readCount(buf);
        file = readString(buf);
        action = readCount(buf);
        peerUuid = readString(buf);
        peerUsername = readString(buf);
        peerComputer = readString(buf);
        thumbSize = readCount(buf);
    }

    /**
     * Builds a new object on each call. org.json's put removes a key whose value is null, so unset
     * string fields are absent from the output rather than null.
     */
    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uuid", uuid);
            ret.put("username", username);
            ret.put("computerName", computerName);
            ret.put("signature", signature);
            ret.put("path", path);
            ret.put("lastUpdate", lastUpdate);
            ret.put("firstFile", firstFile);
            ret.put("maxFiles", maxFiles);
            ret.put("file", file);
            ret.put("action", action);
            ret.put("peerUuid", peerUuid);
            ret.put("peerUsername", peerUsername);
            ret.put("peerComputer", peerComputer);
            ret.put("thumbSize", thumbSize);
        } catch (JSONException e) {
            // A JSONException from put is rethrown as an unchecked Error, so callers never handle
            // a checked exception.
            throw new Error(e);
        }
        return ret;
    }

    @Override
    public void write(ByteBuffer buf) {
        // PLACES_REQUEST maps to this class in the Opcode table, so the receiver decodes the frame
        // back into a PlaceUpdate.
        super.writeHeader(buf, MessageCodec.Opcode.PLACES_REQUEST);
        writeString(buf, uuid);
        writeString(buf, username);
        writeString(buf, computerName);
        writeString(buf, signature);
        writeString(buf, path);
        writeLong(buf, lastUpdate);
        writeInt(buf, firstFile);
        writeInt(buf, maxFiles);
        writeString(buf, file);
        writeInt(buf, action);
        writeString(buf, peerUuid);
        writeString(buf, peerUsername);
        writeString(buf, peerComputer);
        writeInt(buf, thumbSize);

        patchLength(buf);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
