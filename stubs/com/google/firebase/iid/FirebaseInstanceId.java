// Stand-in for the push service's instance id (outside code, a service that can't be had).
// It gives this install's push token; nothing is sent anywhere.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	/** The push token. */
	public String getToken() {
		// Never null, unlike the real call before a token exists.
		return token;
	}
}
