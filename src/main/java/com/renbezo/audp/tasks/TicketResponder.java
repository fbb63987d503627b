/*
 * Answers a peer's TicketRequest on an accepted channel. run checks the ticket with verifyTicket
 * and writes a TicketResponse carrying either the stored file name and entries or a NOT_FOUND
 * status. It then reports through the listener and always releases the channel. TicketSender also
 * uses verifyTicket to check copy requests.
 */
package com.renbezo.audp.tasks;

import net.ellazo.client.ApiResult;
import net.ellazo.client.VerifyClient;
import app.protocol.MessageCodec;
import app.protocol.TicketRequest;
import app.protocol.TicketResponse;
import com.renbezo.audp.Prefs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

public class TicketResponder extends AudpTask {
  private final TicketRequest request;
  private final SocketChannel channel;

  public TicketResponder(SocketChannel channel, TicketRequest request) {
    this.channel = channel;
    this.request = request;
  }

  public static Prefs.StoredData verifyTicket(TaskConfig config, SocketChannel channel, TicketRequest ticket) {
    Prefs.StoredData ticketData = Prefs.readStoredData(config.context, ticket.ticket);
    // The request must name this device as its peer (uuid, username and computer name) and come
    // from the user stored with the ticket; only then is the remote verify call made.
    if (ticketData == null || !config.uuid.equals(ticket.peerUuid) || !config.username.equals(ticket.peerUsername) ||
        !config.computerName.equals(ticket.peerComputer) || !ticketData.userName.equals(ticket.username)
        ) return null;
    VerifyClient client = new VerifyClient();
    // The server check gets this device's uuid, the requester's uuid and username, the requester's
    // resolved address and the signature it sent.
    ApiResult res = client.verify(config.uuid, ticket.uuid, ticket.username, resolveAddress(channel, config.internalIp), ticket.signature);
    if (!res.isSuccess()) {
      config.logger.warning(String.format("Failed VerifyR %s %s %s: %s", ticket.uuid, ticket.username, ticket.computerName, res.describe()));
      return null;
    }
    return ticketData;
  }

  public static String resolveAddress(SocketChannel channel, String prefix) {
    SocketAddress addr = channel.socket().getRemoteSocketAddress();
    String ip = ((InetSocketAddress) addr).getAddress().getHostAddress();
    return prefix.equals(ip) ? "127.0.0.1" : ip;
  }

  private void sendResponse(Prefs.StoredData data) throws IOException {
    TicketResponse response = new TicketResponse();
    if (data != null) {
      response.status = MessageCodec.TransferStatus.OK.ordinal();
      response.ticket = data.fileName;
      // These entries become the list CopyTask fetches one by one.
      response.paths = data.entries;
    } else {
      response.status = MessageCodec.TransferStatus.NOT_FOUND.ordinal();
      response.reason = "Ticket not found";
    }
    MessageCodec.writeMessage(channel, response);
  }

  @Override
  public void cancel() {
    try {
      if (channel != null) channel.close();
    } catch (Throwable ignored) {
    }
  }
  @Override
  public void run() {
    try {
      Prefs.StoredData data = verifyTicket(environment, channel, request);
      sendResponse(data);
      environment.listener.onFailure(this, "Send ticket response " + request.ticket, null, null);
    }catch (Throwable e1) {
      environment.listener.onFailure(this, e1.getMessage(), e1, null);

    } finally {
      this.environment.connector.release(channel);
    }

  }

}
