// Stand-in for the support library's ActionBar (outside code): hands on to Android's ActionBar.
package androidx.appcompat.app;

import android.app.ActionBar;

public class a_2 {
	private final ActionBar actionBar;

	public a_2(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	/** Sets the title. */
	public void a(CharSequence title) {
		if (actionBar != null)
			actionBar.setTitle(title);
	}

	/** Sets the subtitle. */
	public void b(CharSequence subtitle) {
		if (actionBar != null)
			actionBar.setSubtitle(subtitle);
	}
}
