/*
 * Serves one file for a peer's CopyRequest on an accepted channel. run first checks the request
 * against the stored ticket, then streams the file named by fromPath with a FileSender, observing
 * it for progress and errors.
 */
package com.renbezo.audp.tasks;

import app.protocol.CopyRequest;
import app.protocol.CopyResponse;
import app.protocol.FileAck;
import app.protocol.FileWrite;
import app.protocol.MessageCodec;
import app.protocol.TicketRequest;
import file.transfer.FileSender;
import com.renbezo.audp.Prefs;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.Observable;
import java.util.Observer;

public class TicketSender extends AudpTask implements Observer {
  private final CopyRequest request;
  private final SocketChannel channel;
  private Throwable failure = null;

  public TicketSender(SocketChannel channel, CopyRequest copy) {
    this.channel = channel;
    this.request = copy;
  }

  private void serveTicket() throws Throwable {
    TicketRequest ticket = new TicketRequest();
    // Fields are read back from where CopyTask put them, so verifyTicket sees the values a
    // ConnectTask would send: extra5 holds the ticket, extra1 the username, extra3 the computer
    // name and extra2 the signature.
    ticket.ticket = request.extra5;
    ticket.uuid = request.uuid;
    ticket.username = request.extra1;
    ticket.computerName = request.extra3;
    ticket.peerUuid = request.fromUuid;
    ticket.peerUsername = environment.username;
    ticket.peerComputer = environment.computerName;
    ticket.signature = request.extra2;
    Prefs.StoredData ticketData = TicketResponder.verifyTicket(environment, channel, ticket);
    // On success nothing is written here. A bad ticket, or a fromPath that is not among the
    // ticket's entries, gets a NOT_FOUND CopyResponse before the exception.
    if (ticketData != null && ticketData.entries.contains(this.request.fromPath)) {
      return;
    }
    CopyResponse response = new CopyResponse();
    response.id = MessageCodec.TransferStatus.NOT_FOUND.ordinal();
    response.name = "Ticket not found or expired";
    MessageCodec.writeMessage(channel, response);
    throw new Throwable(response.name);

  }

  @Override
  public void cancel() {
    try {
      channel.close();
    } catch (Throwable ignored) {
    }
  }
  @Override
  public void run() {
    try {
      serveTicket();
      File file = new File(request.fromPath);
      FileSender sender = new FileSender(file, channel, request.uuid);
      sender.addObserver(this);
      sender.run();
      // Completion goes through onFailure with any error the sender passed to update, or null.
      this.environment.listener.onFailure(this, "Copied " + file.getName() + " to " + request.extra1, failure, null);
    } catch (Throwable e1) {
      this.environment.listener.onFailure(this, e1.getMessage(), e1, null);
    }

  }

  @Override
  public void update(Observable observable, Object o) {
    if (o instanceof FileAck) {
      FileAck ack = (FileAck) o;
      this.environment.listener.onProgress(this, ack.checksum, ack.size, "copying " + ack.hash);
    } else if (o instanceof FileWrite) {
    } else if (o instanceof Throwable) {
      failure = (Throwable) o;
    }
  }
}
