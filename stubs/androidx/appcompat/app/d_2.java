// Stand-in for the support library's AppCompatActivity (outside code, not to be had here).
// Hands on to Android's own Activity, its fragment manager and its action bar.
package androidx.appcompat.app;

import android.app.Activity;
import android.app.Fragment;

public class d_2 extends Activity {
	/** Requests a window feature. */
	public boolean c(int feature) {
		return requestWindowFeature(feature);
	}

	/** The action bar. */
	public a_2 i() {
		return new a_2(getActionBar());
	}

	/** The fragment manager. */
	public b.h.a.Fragments d() {
		return new b.h.a.Fragments(getFragmentManager());
	}

	/** The screens ask for permissions through the activity and handle the results themselves. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (Fragment fragment : getFragmentManager().getFragments()) {
			if (fragment instanceof b.h.a.d_2)
				((b.h.a.d_2) fragment).a(requestCode, permissions, grantResults);
		}
	}
}
