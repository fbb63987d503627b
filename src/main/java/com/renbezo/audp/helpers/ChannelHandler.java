/*
 * Called from AudpAcceptor.run for each non-null channel it accepts.
 */
package com.renbezo.audp.helpers;

import java.nio.channels.SocketChannel;

public interface ChannelHandler {
  void handle(SocketChannel channel);
}
