/*
 * Asks a peer for the contents of a ticket: run connects through the config's connector, writes a
 * signed TicketRequest, reads a TicketResponse and reports the outcome through the listener. The
 * failed flag decides whether the factory builds a retry. It is set only for IOExceptions, and a
 * response with a non-OK status clears it.
 */
package com.renbezo.audp.tasks;

import app.hashing.HashAndNetUtil;
import app.protocol.MessageCodec;
import app.protocol.TicketRequest;
import app.protocol.TicketResponse;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public class ConnectTask extends AudpTask {

  private final String ticketId;
  private final String peer;
  private final String peerUsername;
  private final String peerComputer;
  private boolean failed = false;
  private TicketResponse response;
  private SocketChannel channel;

  public ConnectTask(String ticketId, String peer, String peerUsername, String peerComputer) {
    this.ticketId = ticketId;
    this.peer = peer;
    this.peerUsername = peerUsername;
    this.peerComputer = peerComputer;
    this.factory = new TaskFactory() {
      @Override
      public AudpTask create(int attempt) {
        // Returns no task unless the previous run ended with an IOException; the new task keeps
        // the same ticket and peer data and gets the given attempt number.
        if(!failed) return null;
        ConnectTask task = new ConnectTask(ticketId, peer, peerUsername, peerComputer);
        task.attempt = attempt;
        return task;
      }
    };
  }

  private void connectToPeer() throws Throwable {
    environment.logger.fine("connecting to: "+peer);
    this.environment.listener.onStatus(this, "connecting to peer...");
    channel = this.environment.connector.connect(peer, null, false);
  }

  private void readResponse() throws Throwable {
    this.environment.listener.onStatus(this,"receiving response...");
    response = (TicketResponse) MessageCodec.readMessage(channel);
    // A refusal from the peer clears failed so no retry is built, and its reason becomes the
    // message reported in run.
    if (response.status != MessageCodec.TransferStatus.OK.ordinal()) {
      failed = false;
      throw new Throwable(response.reason);
    }
  }

  private void sendRequest() throws IOException {
    this.environment.listener.onStatus(this, "sending request...");
    TicketRequest request = new TicketRequest();
    request.uuid = this.environment.uuid;
    request.computerName = this.environment.computerName;
    request.username = this.environment.username;
    // Hashes uuid, peer uuid, username and key in that order; CopyTask builds its extra2 the same
    // way, and TicketResponder passes this value to the verify call.
    request.signature = HashAndNetUtil.sha1Hex( environment.uuid + peer + environment.username + environment.key);
    request.ticket = ticketId;
    request.peerUuid = peer;
    request.peerComputer = peerComputer;
    request.peerUsername = peerUsername;
    MessageCodec.writeMessage(channel, request);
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
      connectToPeer();
      sendRequest();
      readResponse();
      // Success is also reported through onFailure, with a null throwable and the response JSON as
      // the result.
      this.environment.listener.onFailure(this, "Received " + response.ticket, null, response.toJson().toString());
    }catch (IOException ex){
      failed = true;
      this.environment.listener.onFailure(this, ex.getMessage(), ex, null);
    } catch (Throwable th) {
      this.environment.listener.onFailure(this, th.getMessage(), th, null);
    }
  }

}
