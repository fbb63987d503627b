// Stand-in for the support library's FragmentActivity (outside code, not to be had here).
// Hands on to Android's own Activity and its fragment manager.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(getFragmentManager());
	}

	/** The screens ask for permissions through the activity and handle the results themselves. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Every fragment gets every result; the library routes each result only to the fragment
		// that asked.
		for (android.app.Fragment fragment : getFragmentManager().getFragments()) {
			if (fragment instanceof Fragment)
				fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
