// Stand-in for the support library's ActionBar (outside code): hands on to Android's ActionBar.
package androidx.appcompat.app;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	public ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setTitle(CharSequence title) {
		if (actionBar != null)
			actionBar.setTitle(title);
	}

	public void setSubtitle(CharSequence subtitle) {
		if (actionBar != null)
			actionBar.setSubtitle(subtitle);
	}
}
