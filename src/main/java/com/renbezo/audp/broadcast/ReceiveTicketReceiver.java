package com.renbezo.audp.broadcast;

import android.content.Context;
import android.content.Intent;

import com.renbezo.audp.broadcast.TaskBroadcasts.Controller;
import com.renbezo.audp.broadcast.TaskBroadcasts.TaskReceiver;
import com.renbezo.audp.tasks.ConnectTask;

public class ReceiveTicketReceiver extends TaskReceiver {
	public final String peer;
	private final String ticketId;
	private final String token;
	private final String path;

	public ReceiveTicketReceiver(String peer, String ticketId, String token, String path) {
		super();
		this.peer = peer;
		this.ticketId = ticketId;
		this.token = token;
		this.path = path;
	}

	@Override
	public boolean handle(Context context, Intent intent, Controller controller, int taskId) {
		return controller.newTask(taskId, false, "Receive Ticket", 
				new ConnectTask(peer, ticketId, token, path));
	}
}
