/*
 * Payload that starts a foreground Receive Ticket task connecting to the peer named by the ticket
 * id, username and computer. It returns the controller's answer to newTask, and dispatch forgets
 * the payload when that is true.
 */
package com.renbezo.audp.broadcast;

import android.content.Context;
import android.content.Intent;

import com.renbezo.audp.broadcast.TaskBroadcasts.Controller;
import com.renbezo.audp.broadcast.TaskBroadcasts.TaskReceiver;
import com.renbezo.audp.tasks.ConnectTask;

public class ReceiveTicketReceiver extends TaskReceiver {
	public final String ticketId;
	private final String peer;
	private final String peerUsername;
	private final String peerComputer;

	public ReceiveTicketReceiver(String ticketId, String peer, String peerUsername, String peerComputer) {
		super();
		this.ticketId = ticketId;
		this.peer = peer;
		this.peerUsername = peerUsername;
		this.peerComputer = peerComputer;
	}

	@Override
	public boolean handle(Context context, Intent intent, Controller controller, int taskId) {
		return controller.newTask(taskId, false, "Receive Ticket", 
				new ConnectTask(ticketId, peer, peerUsername, peerComputer));
	}
}
