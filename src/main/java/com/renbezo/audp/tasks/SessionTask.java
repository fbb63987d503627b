/*
 * Obtains and confirms a server session. run logs in through LoginClient up to twice until a
 * non-zero session id exists. It then sends ClientEcho packets, each waiting up to two seconds for
 * onServerInfo to replace the session id with the server's challenge and mark the task logged in.
 * The final listener call reports an unreachable server, an unauthorized zero session, or success.
 */
package com.renbezo.audp.tasks;

import app.hashing.HashAndNetUtil;
import net.ellazo.client.LoginClient;
import app.punch.UdpSelectorProvider;
import app.protocol2.ClientEcho;
import app.protocol2.ServerEcho;
import com.renbezo.audp.RenbezoUtils;

import java.io.IOException;

public class SessionTask extends AudpTask implements UdpSelectorProvider.PacketListener{
  /**
   * Null means no session and zero an unauthorized one; the field is volatile because onServerInfo
   * writes it and run reads it.
   */
  private volatile Long sessionId;
  private boolean loggedIn;


  private static final Long ZERO_SESSION = 0L;

  private void echo() {
    environment.logger.fine("echo "+sessionId);
    // With no session id the token is empty; otherwise it hashes the id followed by the key.
    String token = sessionId == null ? "" :HashAndNetUtil.sha1Hex( sessionId + environment.key);
    ClientEcho clientEcho = new ClientEcho(environment.uuid, environment.username, environment.internalIp , UdpSelectorProvider.defaultPort, 0, environment.computerName, token);
    try {
      UdpSelectorProvider.getDefault().registerListener(clientEcho, this);
      synchronized (this) {
        // The notify in onServerInfo ends this wait early; with no answer, run continues after
        // 2000 ms with sessionId unchanged.
        wait(2000);
      }
    } catch (IOException e) {
      environment.logger.throwing("EchoManager", "echoServer", e);
    } catch (InterruptedException ignored) {
    }
  }
  private void login() {
    environment.logger.fine("login "+ sessionId+" "+environment.username);
    LoginClient client = new LoginClient();
    LoginClient.LoginResult result = client.login(environment.uuid, environment.username, environment.key, environment.regId);
    if (result.isSuccess()) {
      sessionId = result.sessionId;
    } else if (result.error != null) {
      loggedIn = false;
      return;
    } else {
      // Zero counts as no session in hasSession, so the loop in run logs in again.
      sessionId = 0L;
    }
  }
  @Override
  public void cancel() {

  }

  @Override
  public void onServerInfo(ServerEcho info) {
    RenbezoUtils.logger.fine(String.valueOf(info));
    sessionId = info == null ? null: info.challenge;
    loggedIn = true;
    synchronized (this) {
      notify();
    }
  }

  public void setSessionId(Long sessionId) {
    this.sessionId = sessionId;
  }
  public boolean hasSession (){
    return sessionId != null && !ZERO_SESSION.equals(sessionId);
  }

  public boolean isLoggedIn() {
    return loggedIn && hasSession();
  }

  @Override
  public void run() {
    if (HashAndNetUtil.isNullOrEmpty(environment.username)) {
      return;
    }
    loggedIn = false;
    // get session if not has any
    for (int i = 0; i < 2; i++) {
      if (!hasSession()) {
        login();
      }
    }
    if (hasSession()) {
      echo();
      if (ZERO_SESSION.equals(sessionId)) { // zero session id: echo again without one
        sessionId = null;
        echo();
        echo();
      }
    }
    // A server challenge of 0 ends in "Not Authorized", and no answer at all leaves loggedIn false
    // and gives "Can't connect to server".
    if(!loggedIn || sessionId == null) {
      IOException ex = new IOException("Can't connect to server");
      this.environment.listener.onFailure(this, ex.getMessage(), ex , null);
    }else
    if (ZERO_SESSION.equals(sessionId)) {
      IOException ex = new IOException("Not Authorized");
      this.environment.listener.onFailure(this, ex.getMessage(), ex , null);
    } else{
      this.environment.listener.onFailure(this, "Login ok", null, null);
    }
  }
}
