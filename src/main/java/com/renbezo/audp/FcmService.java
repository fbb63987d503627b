/*
 * Handles Firebase Cloud Messaging callbacks: a message carrying data starts AudpService with
 * action 5 to refresh its connection state, and a new token is saved as the registration id and
 * announced with the login-changed broadcast.
 */
package com.renbezo.audp;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage message) {
		RenbezoUtils.logger.fine("Fcm message from " + message.getFrom());
		Map<String, String> data = message.getData();
		if (data.size() > 0) {
			RenbezoUtils.logger.fine("Fcm message data payload: " + data);
			startService(new Intent(this, AudpService.class).putExtra("com.renbezo.AudpActivity.EXTRA_ACTION", 5));
		}
	}
	@Override
	public void onNewToken(String token) {
		RenbezoUtils.logger.fine("Fcm token refreshed");
		// An unchanged token returns early, so no redundant broadcast is sent.
		if (token.equals(Prefs.getPrefString(this, R.string.prefs_reg_id))) {
			return;
		}
		Prefs.saveRegId(this, token);
		sendBroadcast(new Intent("com.renbezo.audp.LoginActivity.LOGIN_CHANGED"));
	}
}
