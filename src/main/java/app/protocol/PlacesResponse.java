/*
 * Response message for PLACES_RESPONSE holding a status, reason and action, lists of places,
 * folders and files, file size and time lists, several strings, a long, an int and a raw byte
 * array. Every list and the array start empty, so a freshly built instance can be sized and
 * written without setting them. size(), read() and write() must walk the fields in one order, and
 * read() replaces every list with a new one.
 */
package app.protocol;

import static app.protocol.MessageCodec.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PlacesResponse extends BaseMessage
        implements Addressed, SelfTyped<PlacesResponse> {
    public int status;
    public String reason;
    public int action;
    /**
     * Starts empty because sizeOfStringList and writeStringList iterate over these lists directly.
     */
    public List<String> places = new ArrayList<>();
    public List<String> folders = new ArrayList<>();
    public String requestPath;
    public String requestFile;
    public String shortcutName;
    public long lastUpdate;
    public int lastFile;
    public List<String> files = new ArrayList<>();
    public List<Long> sizes = new ArrayList<>();
    public List<Long> times = new ArrayList<>();
    public byte[] bytes = new byte[0];

    @Override
    public int size() {
        // Each list costs 4 bytes of count plus its elements; for example, sizes holding 3 longs
        // costs 4 + 24 = 28 bytes.
        return super.size()
                + sizeOfInt(status) + sizeOfString(reason) + sizeOfInt(action) + sizeOfStringList(places)
                + sizeOfStringList(folders) + sizeOfString(requestPath) + sizeOfString(requestFile)
                + sizeOfString(shortcutName) + sizeOfLong(lastUpdate) + sizeOfInt(lastFile)
                + sizeOfStringList(files) + sizeOfLongList(sizes) + sizeOfLongList(times) + sizeOfBytes(bytes);
    }

    @Override
    public void read(ByteBuffer buf) {
        super.read(buf);
        status = readCount(buf);
        reason = readString(buf);
        action = readCount(buf);
        // Each list is a count followed by its elements. A count of 0, or a body that ended early,
        // yields an empty list, while a count too large for the remaining bytes throws
        // BufferUnderflowException.
        places = readStringList(buf);
        folders = readStringList(buf);
        requestPath = readString(buf);
        requestFile = readString(buf);
        shortcutName = readString(buf);
        lastUpdate = readLong(buf);
        lastFile = readCount(buf);
        files = readStringList(buf);
        sizes = readLongList(buf);
        times = readLongList(buf);
        // The last field on the wire; when its bytes are absent it reads as an empty array.
        bytes = readBytes(buf);
    }

    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
            ret.put("reason", reason);
            ret.put("action", action);
            ret.put("places", new JSONArray(places));
            ret.put("folders", new JSONArray(folders));
            ret.put("reason", reason);
            ret.put("requestPath", requestPath);
            ret.put("requestFile", requestFile);
            ret.put("shortcutName", shortcutName);
            ret.put("lastUpdate", lastUpdate);
            ret.put("lastFile", lastFile);
            ret.put("files", new JSONArray(files));
            ret.put("sizes", new JSONArray(sizes));
            ret.put("times", new JSONArray(times));
            List<Byte> bytesList = new ArrayList<>(bytes.length);
            for(byte b : bytes)
                bytesList.add(b);
            // Each byte is boxed before the array is built, so the bytes appear as signed JSON
            // numbers from -128 to 127, one per element.
            ret.put("bytes", new JSONArray(bytesList));
        } catch (JSONException e) {
            throw new Error(e);
        }
        return ret;
    }

    @Override
    public void write(ByteBuffer buf) {
        super.writeHeader(buf, MessageCodec.Opcode.PLACES_RESPONSE);
        writeInt(buf, status);
        writeString(buf, reason);
        writeInt(buf, action);
        writeStringList(buf, places);
        writeStringList(buf, folders);
        writeString(buf, requestPath);
        writeString(buf, requestFile);
        writeString(buf, shortcutName);
        writeLong(buf, lastUpdate);
        writeInt(buf, lastFile);
        writeStringList(buf, files);
        writeLongList(buf, sizes);
        writeLongList(buf, times);
        // Sent as a 4-byte length followed by the raw bytes, matching readBytes.
        writeBytes(buf, bytes);

        patchLength(buf);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
