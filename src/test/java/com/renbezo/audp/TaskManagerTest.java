/*
 * Checks that TaskManager.cancel(0) ends every incoming copy request it is serving at once. Two
 * loopback peers each write a CopyRequest, and their accepted channels go to handle in turn, so
 * both requests are live together. After the cancel each peer must read end of stream, which means
 * its channel was closed with no byte written to it.
 */
package com.renbezo.audp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.protocol.CopyRequest;
import app.protocol.MessageCodec;
import com.renbezo.audp.helpers.AudpEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Logger;

import org.junit.Test;

/** The sending phone's side: requests that peers open to it, as AudpAcceptor hands them on. */
public class TaskManagerTest {
	@Test
	public void cancellingAllEndsEveryOverlappingIncomingSend() throws Exception {
		TaskManager manager = new TaskManager("localhost", 4183, new AudpEnvironment() {
			@Override
			public void notifyStatus(boolean idle, boolean connected, String error) {
			}

			@Override
			public void log(int id, boolean persistent, String task, String label, long size, long progress, boolean finished, Throwable error, Object result) {
			}

			@Override
			public Context getContext() {
				return null;
			}
		}, Logger.getAnonymousLogger());
		SocketChannel[] peers = new SocketChannel[2];
		try (ServerSocketChannel server = ServerSocketChannel.open()) {
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			for (int i = 0; i < peers.length; i++) {
				peers[i] = SocketChannel.open(server.getLocalAddress());
				// The request is written before the server side is accepted and handed on, so it
				// is already in the socket by the time handle gets the channel.
				MessageCodec.writeMessage(peers[i], new CopyRequest());
				manager.handle(server.accept());
			}
		}
		manager.cancel(0);
		// each peer sees its channel closed, and no answer comes first
		for (SocketChannel peer : peers)
			assertEquals(-1, peer.read(ByteBuffer.allocate(1)));
		manager.shutdown();
	}
}
