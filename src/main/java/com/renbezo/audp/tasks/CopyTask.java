/*
 * Downloads the files listed in a TicketResponse from a peer. run takes each entry of
 * request.paths in order, and copyFile opens a channel, sends a signed CopyRequest naming that
 * entry, expects a CONTINUE answer and lets a FileReceiver write into targetDir. Progress and
 * errors come back through update, which observes the receiver, and the last received name and any
 * recorded error go into the final report. The started flag controls whether the factory builds a
 * retry.
 */
package com.renbezo.audp.tasks;

import app.hashing.HashAndNetUtil;
import app.protocol.CopyRequest;
import app.protocol.CopyResponse;
import app.protocol.FileAck;
import app.protocol.FileWrite;
import app.protocol.MessageCodec;
import app.protocol.TicketResponse;
import file.transfer.FileReceiver;
import file.transfer.FileTransferTask;
import com.renbezo.audp.RenbezoUtils;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CopyTask extends AudpTask implements Observer {
  private final TicketResponse request;
  private final String peer;
  private final String sourceName;
  private final File targetDir;
  /**
   * Set from each FileAck; the final report builds targetDir/copiedName from it, or passes null if
   * no ack arrived.
   */
  String  copiedName;
  private Throwable failure = null;
  volatile SocketChannel channel;
  private volatile boolean cancelled;
  private boolean started = false;
  public CopyTask(final TicketResponse request, final String peer, final String sourceName, final File targetDir) {
    this.request = request;
    this.peer = peer;
    this.sourceName = sourceName;
    this.targetDir = targetDir;
    this.factory = new TaskFactory() {
      @Override
      public AudpTask create(int attempt) {
        // A retry is built only if this task ran and was not refused with a non-CONTINUE answer.
        if(!started) return null;
        CopyTask task = new CopyTask(request, peer, sourceName, targetDir);
        task.attempt = attempt;
        return task;
      }
    };
  }

  private void copyFile(String ticketId, String hash) throws Throwable {
    RenbezoUtils.logger.entering("TicketRecvTask", "copy %s", hash);
    environment.listener.onStatus(this, "preparing copy " + hash);

    CopyRequest copy = new CopyRequest();
    copy.direction = 1;
    copy.fileName = "";
    copy.fromPath = hash;
    copy.toPath = "";
    copy.serverIp = null;
    copy.serverPort = 0;
    copy.uuid = environment.uuid;
    copy.fromUuid = this.peer;
    copy.toUuid = environment.uuid;
    copy.sync = 1;
    copy.extra1 = environment.username;
    // extra1, extra2, extra3 and extra5 carry username, signature, computer name and ticket id;
    // TicketSender rebuilds its TicketRequest from exactly these fields.
    copy.extra2 = HashAndNetUtil.sha1Hex(environment.uuid + this.peer + environment.username + environment.key);
    copy.extra3 = environment.computerName;
    copy.id = HashAndNetUtil.hash64(copy.extra3 + copy.toPath);
    copy.priority = 0;
    copy.extra4 = null;
    copy.extra5 = ticketId;
    channel = environment.connector.openChannel( this.peer, null, false);
    try {
      if (cancelled) throw new FileTransferTask.CancelledException(); // cancelled while the channel opened
      MessageCodec.writeMessage(channel, copy);
      CopyResponse copyR = (CopyResponse) MessageCodec.readMessage(channel);

      if (copyR.id != MessageCodec.TransferStatus.CONTINUE.ordinal()) {
        started = false;
        throw new Throwable(copyR.name);
      }
      FileReceiver receiver = new FileReceiver(targetDir, channel);
      receiver.addObserver(this);
      receiver.run();
    } finally {
      // The channel goes back to the connector whether the copy finishes, is cancelled or throws.
      environment.connector.release(channel);
    }

  }

  @Override
  public void cancel() {
    cancelled = true;
    try {
      channel.close();
    } catch (Throwable ignored) {
    }
  }
  @Override
  public void run() {
    try {
      started = true;
      List<String> hashes = new ArrayList<String>(request.paths);
      // An entry is removed only after copyFile returns, so on failure it and all later entries
      // stay uncopied in this run; a retry task starts again from the full list.
      while  (!hashes.isEmpty()) {
        if (cancelled) throw new FileTransferTask.CancelledException();
        String hash = hashes.get(0);
        copyFile(request.ticket, hash);
        hashes.remove(0);
      }
      // Completion is reported through onFailure; the throwable is any error the receiver passed
      // to update, or null if there was none.
      this.environment.listener.onFailure(this, "Copied " + copiedName + " from " + sourceName, failure, this.copiedName != null ? new File(this.targetDir, this.copiedName) : null);
    } catch (IOException e1) {
      // IOExceptions keep started true, so nextAttempt can build a retry.
      started = true;
      this.environment.listener.onFailure(this, e1.getMessage(), e1, null);
    } catch (Throwable e1) {
      this.environment.listener.onFailure(this, e1.getMessage(), e1, null);
    }

  }

  @Override
  public void update(Observable observable, Object o) {
    if (o instanceof FileAck) {
      FileAck ack = (FileAck) o;
      RenbezoUtils.logger.info(""+ack.hash);
      this.environment.listener.onProgress(this, ack.offset, ack.size, "copying " + ack.hash);
      copiedName = HashAndNetUtil.isNullOrEmpty(ack.name) ? ack.hash : ack.name + "/" + ack.hash; // where FileReceiver writes it
    } else if (o instanceof FileWrite) {
    } else if (o instanceof Throwable) {
      failure = (Throwable) o;
    }
  }
}
