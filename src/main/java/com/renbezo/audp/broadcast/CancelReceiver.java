/*
 * Payload that cancels one task by id. cancelTask runs off the main thread on an AsyncTask, while
 * handle returns true at once so dispatch drops the payload.
 */
package com.renbezo.audp.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.renbezo.audp.broadcast.TaskBroadcasts.Controller;

public class CancelReceiver extends TaskBroadcasts.TaskReceiver {
	public final int taskId;

	public CancelReceiver(final int taskId) {
		super();

		this.taskId = taskId;
	}

	@Override
	public boolean handle(Context context, final Intent intent, final Controller controller, int id) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				controller.cancelTask(taskId);
				return null;
			}
		}.execute();

		return true;
	}
}
