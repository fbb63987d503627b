// Stand-in for the push service's messaging service (outside code, a service that can't be had).
// A caller delivers a message or a new token by starting the service with an intent: the extra
// "token" is a new token; otherwise "from" is the sender and every other string extra is data.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras != null && extras.containsKey("token")) {
			onNewToken(extras.getString("token"));
		} else if (extras != null) {
			Map<String, String> data = new HashMap<>();
			for (String key : extras.keySet()) {
				if (!"from".equals(key) && extras.get(key) instanceof String)
					data.put(key, extras.getString(key));
			}
			onMessageReceived(new RemoteMessage(extras.getString("from"), data));
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
