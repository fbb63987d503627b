package app.protocol;

import static app.protocol.MessageCodec.*;

import d.a.b_2;
import d.a.c_2;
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
                + cs(uuid) + cs(username) + cs(computerName)
                + cs(signature) + cs(path)
                + cl(lastUpdate) + ci(firstFile) + ci(maxFiles)
                + cs(file) + ci(action)
                + cs(peerUuid) + cs(peerUsername) + cs(peerComputer)
                + ci(thumbSize);
    }

    @Override
    public void read(ByteBuffer buf) {
        super.read(buf);
        uuid = readString(buf);
        username = readString(buf);
        computerName = readString(buf);
        signature = readString(buf);
        path = readString(buf);
        lastUpdate = readLong(buf);
        firstFile = readCount(buf);
        maxFiles = readCount(buf);
        file = readString(buf);
        action = readCount(buf);
        peerUuid = readString(buf);
        peerUsername = readString(buf);
        peerComputer = readString(buf);
        thumbSize = readCount(buf);
    }

    public c_2 toJson() {
        c_2 ret = new c_2();
        try {
            ret.a("uuid", uuid);
            ret.a("username", username);
            ret.a("computerName", computerName);
            ret.a("signature", signature);
            ret.a("path", path);
            ret.a("lastUpdate", lastUpdate);
            ret.a("firstFile", firstFile);
            ret.a("maxFiles", maxFiles);
            ret.a("file", file);
            ret.a("action", action);
            ret.a("peerUuid", peerUuid);
            ret.a("peerUsername", peerUsername);
            ret.a("peerComputer", peerComputer);
            ret.a("thumbSize", thumbSize);
        } catch (b_2 e) {
            throw new Error(e);
        }
        return ret;
    }

    @Override
    public void write(ByteBuffer buf) {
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
