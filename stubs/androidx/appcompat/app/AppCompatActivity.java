// Stand-in for the support library's AppCompatActivity (outside code, not to be had here).
// Hands on to Android's own Activity and its action bar.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
	public boolean supportRequestWindowFeature(int featureId) {
		return requestWindowFeature(featureId);
	}

	public ActionBar getSupportActionBar() {
		// Never null here; AppCompat gives null when there is no action bar.
		return new ActionBar(getActionBar());
	}
}
