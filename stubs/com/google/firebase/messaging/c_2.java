// Stand-in for the push service's RemoteMessage (outside code): a sender and a data map.
package com.google.firebase.messaging;

import java.util.Map;

public class c_2 {
	private final String from;
	private final Map<String, String> data;

	public c_2(String from, Map<String, String> data) {
		this.from = from;
		this.data = data;
	}

	/** The sender. */
	public String c() {
		return from;
	}

	/** The data. */
	public Map<String, String> b() {
		return data;
	}
}
