/*
 * Frames messages on byte channels and supplies the field encoders the messages share. Each frame
 * is an int total length that counts itself, an int opcode taken from the Opcode ordinal, and then
 * the message body. writeMessage sizes a buffer with size(), lets the message write its header,
 * fields and patchLength, then flushes the buffer. readMessage and readMessageWithBuffer read the
 * length and then the rest, and decodeMessage picks the class by opcode and calls its read(). The
 * reader helpers default missing trailing fields to 0 or empty and reject counts that cannot fit
 * in the remaining bytes.
 */
package app.protocol;

import app.hashing.HashAndNetUtil;
import org.json.JSONArray;
import org.json.JSONException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;

public class MessageCodec {

    /**
     * An int maps to a constant by its ordinal, so reordering the constants changes what stored or
     * exchanged values mean.
     */
    public enum TransferStatus {
        OK,
        CONTINUE,
        END,
        PERMISSION_DENIED_READ,
        PERMISSION_DENIED_WRITE,
        FILE_READ_ERROR,
        FILE_WRITE_ERROR,
        UNEXPECTED_SOCKET_ERROR,
        UNEXPECTED_ERROR,
        SOCKET_CONNECT_ERROR,
        SOCKET_WRITE_ERROR,
        SOCKET_READ_ERROR,
        PAUSED,
        TIMEOUT,
        UNDEFINED,
        PAUSED_APPROVE,
        OK_NO_UPDATE,
        NOT_FOUND;

        public static String nameOf(int act) {
            // Out-of-range values fall back to UNDEFINED: nameOf(0) gives "OK", while nameOf(-1)
            // and nameOf(99) give "UNDEFINED".
            return (act < 0 || act >= values().length ? UNDEFINED : values()[act]).name();
        }
    }

    /**
     * Each constant's ordinal is its wire opcode, because writeOpcode sends the ordinal and
     * decodeMessage indexes values() with it. Inserting or reordering constants therefore shifts
     * every later code; for example, FOLDERS_REQUEST is 1.
     */
    public enum Opcode {
        ttt1(null),
        FOLDERS_REQUEST(FoldersRequest.class),
        FOLDERS_RESPONSE(FoldersResponse.class),
        FILES_REQUEST(FilesRequest.class),
        FILES_RESPONSE(FilesResponse.class),
        COPY_REQUEST(CopyRequest.class),
        COPY_RESPONSE(CopyResponse.class),
        FILE_ACK(FileAck.class),
        FILE_CREATE(FileCreate.class),
        FILE_WRITE(FileWrite.class),
        COPY_PAUSE(CopyPause.class),
        ECHO_REQUEST(EchoRequest.class),
        ECHO_RESPONSE(EchoResponse.class),
        DISCOVERY(Discovery.class),
        CHAT_LINE(ChatLine.class),
        RSYNC_REQUEST(RsyncRequest.class),
        RSYNC_RESPONSE(RsyncResponse.class),

        RSYNC_SYNC(FileList.class),
        RSYNC_CHECKSUMS(RsyncChecksums.class),
        RSYNS_WRITE(FileBlock.class),
        
        ttt7(null),
        ttt8(null),
        SHOW(ShowWindow.class),
        SHORTCUT(Shortcut.class),
        SHORTCUT_REQUEST(ShortcutRequest.class),
        SHORTCUT_RESPONSE(ShortcutResponse.class),
        COPY_RESUME(CopyResume.class),
        PLACES_REQUEST(PlaceUpdate.class),
        PLACES_RESPONSE(PlacesResponse.class),
        TICKET_REQUEST(TicketRequest.class),
        TICKET_RESPONSE(TicketResponse.class),
        SEND(SendMessage.class),
        SEND_RESPONSE(SendResponse.class),
        RECV(ReceiveMessage.class);
        Class<? extends Message> klass;

        Opcode(Class<? extends Message> message) {
            this.klass = message;
        }

        /**
         * Creates an empty instance through the no-argument constructor; a constant with a null
         * class, or a class that fails to instantiate, yields null instead of throwing.
         */
        public Message newMessage() {
            try {
                return klass.newInstance();
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static int headerSize() {
        // Two ints, the total frame length and the opcode, for 8 bytes.
        return sizeOfInt(0) + sizeOfInt(0);
    }

    /**
     * Expects the position just after the length field. It reads the opcode, rejects values
     * outside the Opcode table, and returns null with the body unread when no instance can be
     * made.
     */
    private static Message decodeMessage(ByteBuffer buf) {
        final int op = buf.getInt();
        if (op < 0 || op >= Opcode.values().length)
            throw new IllegalArgumentException("Unknown opcode: " + op);
        Message mm = Opcode.values()[op].newMessage();
        if (mm == null)
            return null;
        mm.read(buf);
        return mm;
    }

    public static Message readMessage(ReadableByteChannel channel) throws IOException {
        ByteBuffer buf = readHeaderBuffer(channel);
        ((Buffer) buf).flip();
        // The first 4 bytes hold the total frame length, including those 4 bytes themselves.
        return readMessageOfLength(channel, buf.getInt());
    }

    public static Message readMessageOfLength(ReadableByteChannel channel, int len) throws IOException {
        // The length must exceed the 4-byte length field and be at most 1000000; for example, a
        // header-only frame of length 8 allocates 4 bytes, holding just the opcode.
        if (len > 1000000 || len <= 4)
            throw new IOException("Illegal message length: " + len);
        // The length field is already consumed, so only len - 4 bytes remain to read.
        ByteBuffer buf = ByteBuffer.allocate(len - 4);
        readFully(channel, buf);
        ((Buffer) buf).flip();
        return decodeMessage(buf);
    }

    private static ByteBuffer readHeaderBuffer(ReadableByteChannel channel) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(4);
        readFully(channel, buf);
        return buf;
    }

    private static void readFully(ReadableByteChannel channel, ByteBuffer buf) throws IOException {
        while(buf.hasRemaining()) {
            // A read of 0 or -1 counts as end of stream, so a non-blocking channel with no data
            // ready also fails here instead of looping.
            int l = channel.read(buf);
            if (l <= 0)
                throw new IOException("End of stream l=" + l + " channel=" + channel);
        }
    }

    public static void writeMessage(WritableByteChannel channel, Message mm) throws IOException {
        // The buffer holds exactly size() bytes. If size() undercounts, write() fails with
        // BufferOverflowException; if it overcounts, the flip in writeFully sends only the bytes
        // actually written.
        ByteBuffer buf = ByteBuffer.allocate(mm.size());
        mm.write(buf);
        writeFully(channel, buf);
    }

    public static void writeFully(WritableByteChannel channel, ByteBuffer buf) throws IOException {
        ((Buffer) buf).flip();
        while (buf.hasRemaining()) {
            // A write of zero bytes counts as failure, so a non-blocking channel whose send buffer
            // is full throws instead of retrying.
            if (channel.write(buf) <= 0)
                throw new IOException("write <= 0");
        }
    }

    /**
     * Reads a message into the given buffer, which is cleared first.
     */
    public static Message readMessageWithBuffer(ReadableByteChannel channel, ByteBuffer buf) throws IOException {
        // The caller's buffer is reused across calls, and its capacity must be at least the frame
        // length, since limit() rejects a larger value with IllegalArgumentException.
        final int len = readHeaderInt(channel, buf);
        ((Buffer) buf).limit(len);
        // Fills bytes 4 to len - 1 after the length already read into bytes 0 to 3, so the whole
        // frame sits at the start of the buffer.
        readFully(channel, buf);
        ((Buffer) buf).flip();
        ((Buffer) buf).position(4);
        // Decoding starts at offset 4, after the length field that was already returned.
        return decodeMessage(buf);
    }
    /**
     * Reads an int for message length and moves buffer position to 4.
     */
    private static int readHeaderInt(ReadableByteChannel channel, ByteBuffer buf) throws IOException {
        ((Buffer) buf).clear();
        ((Buffer) buf).limit(4);
        readFully(channel, buf);
        ((Buffer) buf).flip();
        return buf.getInt();
    }

    public static int sizeOfInt(int n) {
        // The argument does not affect the result; every int takes 4 bytes.
        return 4;
    }

    public static int sizeOfLong(long n) {
        // The argument does not affect the result; every long takes 8 bytes.
        return 8;
    }

    public static int sizeOfString(String s) {
        // Null counts as the empty string, matching writeString. The size is the 4-byte length
        // prefix plus the encoded byte count; for example, a string that encodes to 3 bytes takes
        // 7.
        final byte[] utf8 = HashAndNetUtil.encodeUtf8(s == null ? "" : s);
        return sizeOfInt(0) + utf8.length;
    }

    public static void writeInt(ByteBuffer buf, int n) {
        buf.putInt(n);
    }

    public static void writeLong(ByteBuffer buf, long n) {
        buf.putLong(n);
    }

    public static void writeOpcode(ByteBuffer buf, Opcode op) {
        // length placeholder, filled in by patchLength
        buf.putInt(0);
        buf.putInt(op.ordinal());
    }

    public static void patchLength(ByteBuffer buf) {
        // Stores the current position, which is the number of bytes written from offset 0, into
        // the first int. This relies on the frame starting at position 0, as it does in the buffer
        // writeMessage allocates; for example, a header-only frame at position 8 stores 8.
        final int p = buf.position();
        ((Buffer) buf).position(0);
        buf.putInt(p);
        ((Buffer) buf).position(p);
    }

    public static void writeString(ByteBuffer buf, String s) {
        // Null is sent as an empty string, so a null field reads back as "" rather than null.
        if (s == null)
            s = "";
        final byte[] utf8 = HashAndNetUtil.encodeUtf8(s);
        writeInt(buf, utf8.length);
        buf.put(utf8);
    }

    public static void writeBytes(ByteBuffer buf, byte[] bb) {
        writeInt(buf, bb.length);
        buf.put(bb);
    }

    public static long readLong(ByteBuffer buf) {
        // Missing trailing bytes read as 0 instead of throwing, so shorter bodies still decode.
        return buf.remaining() < 8 ? 0 : buf.getLong();
    }

    public static String readString(ByteBuffer buf) {
        // With fewer than 4 bytes left, the field counts as absent and reads as the empty string.
        if (buf.remaining() < 4)
            return "";
        // A length larger than the remaining bytes throws BufferUnderflowException before any
        // allocation; for example, a length of 11 with 10 bytes left.
        final int len = checkCount(buf, buf.getInt(), 1);
        byte[] utf8 = new byte[len];
        buf.get(utf8);
        return HashAndNetUtil.decodeUtf8(utf8);
    }

    public static byte[] readBytes(ByteBuffer buf) {
        // An absent count reads as 0 and yields an empty array.
        byte[] ret = new byte[checkCount(buf, readCount(buf), 1)];
        buf.get(ret);
        return ret;
    }

    public static int readCount(ByteBuffer buf) {
        return buf.remaining() < 4 ? 0 : buf.getInt();
    }

    private static int checkCount(ByteBuffer buf, int count, int minElementSize) {
        // Every element needs at least minElementSize bytes, so a count above
        // remaining/minElementSize cannot fit. For example, 5 longs (8 bytes each) with 32 bytes
        // left are rejected, and negative counts are rejected as well.
        if (count < 0 || count > buf.remaining() / minElementSize)
            throw new BufferUnderflowException();
        return count;
    }

    public static List<String> jsonArrayToList(JSONArray array) throws JSONException {
        final int len = array.length();
        // Copies the elements in index order as strings.
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < len; i++)
            ret.add(array.getString(i));
        return ret;
    }

    public static List<Long> readLongList(ByteBuffer buf) {
        // Each element is a fixed 8-byte long, so 8 is the minimum element size.
        final int len = checkCount(buf, readCount(buf), 8);
        List<Long> ret = new ArrayList<>();
        for (int i = 0; i < len; i++)
            ret.add(readLong(buf));
        return ret;
    }

    public static List<String> readStringList(ByteBuffer buf) {
        // Each string carries its own 4-byte length prefix, so 4 is the minimum per element.
        final int len = checkCount(buf, readCount(buf), 4);
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < len; i++)
            ret.add(readString(buf));
        return ret;
    }

    public static int sizeOfStringList(List<String> array) {
        // A 4-byte count plus each string's prefixed size, mirroring writeStringList.
        int ret = sizeOfInt(array.size());
        for (String s : array)
            ret += sizeOfString(s);
        return ret;
    }

    public static int sizeOfLongList(List<Long> array) {
        // A 4-byte count plus 8 bytes per element; for example, 3 longs take 28 bytes.
        int ret = sizeOfInt(array.size());
        for (Long aLong : array)
            ret += sizeOfLong(aLong);
        return ret;
    }

    public static int sizeOfBytes(byte[] array) {
        return sizeOfInt(array.length) + array.length;
    }

    public static void writeLongList(ByteBuffer buf, List<Long> array) {
        // Writes the count before the elements, which is the layout readLongList expects.
        writeInt(buf, array.size());
        for (Long aLong : array)
            writeLong(buf, aLong);
    }

    public static void writeStringList(ByteBuffer buf, List<String> array) {
        writeInt(buf, array.size());
        for (String aLong : array)
            writeString(buf, aLong);
    }
}
