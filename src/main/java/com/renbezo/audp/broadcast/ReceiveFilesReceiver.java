/*
 * Payload that, when the service handles it, starts a background Receive Files copy into the
 * download directory, built from the ticket response and the peer's ids. It returns the
 * controller's answer to newTask, and a true answer makes dispatch forget the payload.
 */
package com.renbezo.audp.broadcast;

import android.content.Context;
import android.content.Intent;

import app.protocol.TicketResponse;
import com.renbezo.audp.RenbezoUtils;
import com.renbezo.audp.broadcast.TaskBroadcasts.Controller;
import com.renbezo.audp.broadcast.TaskBroadcasts.TaskReceiver;
import com.renbezo.audp.tasks.CopyTask;

public class ReceiveFilesReceiver extends TaskReceiver {
	private TicketResponse response;
	private final String peer;
	private final String peerUsername;

	public ReceiveFilesReceiver(TicketResponse response, String peer, String peerUsername) {
		super();
		this.response = response;
		this.peer = peer;
		this.peerUsername = peerUsername;
	}

	@Override
	public boolean handle(Context context, Intent intent, Controller controller, int taskId) {
		return controller.newTask(taskId, true, "Receive Files",
				new CopyTask(response, peer, peerUsername, RenbezoUtils.getDownloadDir()));
	}
}
