/*
 * Configures the static settings of UdpSelectorProvider, opens a server channel on a randomized
 * port, and then, when run on a thread, accepts channels in a loop and passes each non-null one to
 * the ChannelHandler. The constructor must finish before run is called. stop ends the loop by
 * setting the flag, closing the server channel and closing all provider channels.
 */
package com.renbezo.audp.helpers;

import app.punch.ServerChannel;
import app.punch.UdpSelectorProvider;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Random;
import java.util.logging.Logger;

public class AudpAcceptor implements Runnable {
  public static Logger LOG = Logger.getAnonymousLogger();
  private final ChannelHandler handler;
  private final ServerSocketChannel serverChannel;
  private volatile boolean running;

  public AudpAcceptor(String host, int port, String _clientName, int _port, ChannelHandler handler) throws IOException {
    // These provider settings are static, so creating a second acceptor overwrites them for every
    // user of UdpSelectorProvider.
    UdpSelectorProvider.echoIntervalMillis = 600000;
    UdpSelectorProvider.serverTimeoutMillis = 1860000;
    UdpSelectorProvider.logger = LOG;
    UdpSelectorProvider.serverHost = host;
    UdpSelectorProvider.serverPort = port;
    UdpSelectorProvider.clientName = _clientName;
    this.handler = handler;
    // open server socket
    int retries = 10;
    ServerSocketChannel opened = null;
    IOException lastError = null;
    for (int i = 0; i < retries; i++) {
      try {
        // Each try picks a port from _port to _port+999, so 5000 gives 5000 to 5999. The chosen
        // port stays in defaultPort, which run logs and SessionTask sends in its echo. After ten
        // failed tries the last IOException is rethrown.
        UdpSelectorProvider.defaultPort = _port + new Random().nextInt(1000);
        opened = ServerChannel.open(UdpSelectorProvider.defaultPort);
        lastError = null;
        break;
      } catch (IOException e) {
        lastError = e;
      }
    }
    if (lastError != null) {
      throw sneakyThrow(lastError);
    }
    serverChannel = opened;
  }

  public void stop() {
    // Setting this flag ends the accept loop, and any exception accept throws after that is not
    // logged.
    running = true;
    try {
      serverChannel.close();
    } catch (Throwable th) {
    }
    try {
      UdpSelectorProvider.closeAll();
    } catch (Throwable th) {
    }
  }

  @Override
  public void run() {
    LOG.info("Listening on udp port " + UdpSelectorProvider.defaultPort);
    while (!running) {
      try {
        SocketChannel channel = serverChannel.accept();
        LOG.fine("accepted channel" + channel);
        if (channel != null) {
          handler.handle(channel);
        }
      } catch (Throwable th) {
        // While still running, errors are logged and followed by a one-second pause before the
        // next accept.
        if (!running) {
          LOG.throwing("AudpAcceptor", "AudpAcceptor", th);
          try {
            Thread.sleep(1000);
          } catch (InterruptedException ignored) {
          }
        }
      }
    }

  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
