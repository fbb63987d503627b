// Stand-in for org.json's JSONObject under its shortened name (outside code): hands on to org.json.
package d.a;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class c_2 {
	private final JSONObject json;

	public c_2() {
		json = new JSONObject();
	}

	public c_2(String text) throws b_2 {
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	/** Puts a value. */
	public c_2 a(String name, Object value) throws b_2 {
		try {
			json.put(name, value);
			return this;
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	/** The int under a name. */
	public int b(String name) throws b_2 {
		try {
			return json.getInt(name);
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	/** The array under a name. */
	public a_2 c(String name) throws b_2 {
		try {
			JSONArray array = json.getJSONArray(name);
			List<Object> values = new ArrayList<>();
			for (int i = 0; i < array.length(); i++)
				values.add(array.get(i));
			return new a_2(values);
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}

	/** The string under a name, or "" when there is none. */
	public String f(String name) {
		return json.optString(name);
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
