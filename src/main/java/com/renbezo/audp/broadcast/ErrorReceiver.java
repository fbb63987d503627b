/*
 * Payload whose handle always throws UnsupportedOperationException, which dispatch catches and
 * logs; message is the only field it carries.
 */
package com.renbezo.audp.broadcast;

import android.content.Context;
import android.content.Intent;

import com.renbezo.audp.broadcast.TaskBroadcasts.Controller;
import com.renbezo.audp.broadcast.TaskBroadcasts.TaskReceiver;

public class ErrorReceiver extends TaskReceiver {
	public String message;

	@Override
	public boolean handle(Context context, Intent intent, Controller controller, int taskId) {
		throw new UnsupportedOperationException();
	}
}
