// Stand-in for a JSON object class of an outside library: hands on to org.json.
package lib.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject extends JSONObject {
	public JsonObject(String json) throws JSONException {
		super(json);
	}

	@Override
	public JsonObject getJSONObject(String name) throws JSONException {
		return new JsonObject(super.getJSONObject(name).toString());
	}
}
