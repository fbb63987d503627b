// Stand-in for org.json's JSONArray under its shortened name (outside code): hands on to org.json.
package d.a;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class a_2 extends JSONArray {
	public a_2(Collection<?> values) {
		super(values);
	}

	/** Length. */
	public int a() {
		return length();
	}

	/** The string at an index. */
	public String b(int index) throws b_2 {
		try {
			return getString(index);
		} catch (JSONException e) {
			throw new b_2(e);
		}
	}
}
