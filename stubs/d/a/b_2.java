// Stand-in for org.json's JSONException under its shortened name (outside code).
package d.a;

public class b_2 extends Exception {
	public b_2(Throwable cause) {
		super(cause);
	}
}
