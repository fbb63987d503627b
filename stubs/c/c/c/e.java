// Stand-in for Gson under its shortened name (outside code): hands on to Gson.
package c.c.c;

import com.google.gson.Gson;

public class e {
	private final Gson gson = new Gson();

	public <T> T a(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	public String a(Object value) {
		return gson.toJson(value);
	}
}
