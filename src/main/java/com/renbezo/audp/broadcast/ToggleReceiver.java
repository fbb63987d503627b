/*
 * Payload that requestToggle sends with default values and that broadcastConfig sends back
 * carrying the service's idle flag, data link state and last error in its fields. handle returns
 * the controller's connected state.
 */
package com.renbezo.audp.broadcast;

import android.content.Context;
import android.content.Intent;

import com.renbezo.audp.broadcast.TaskBroadcasts.Controller;
import com.renbezo.audp.broadcast.TaskBroadcasts.TaskReceiver;

public class ToggleReceiver extends TaskReceiver {
	public ToggleReceiver() {
		this(false, false, null);
	}

	public ToggleReceiver(boolean enabled, boolean connected, String error) {
		this.enabled = enabled;
		this.connected = connected;
		this.error = error;
	}

	public final boolean connected;
	public final String error;
	public final boolean enabled;

	@Override
	public boolean handle(Context context, Intent intent, Controller controller, int taskId) {
		return controller.isConnected();
	}
}
