// Stand-in for the support library's MenuItemCompat (outside code): hands on to MenuItem.
package b.e.i;

import android.view.MenuItem;
import android.view.View;

public class g {
	public static MenuItem a(MenuItem item, View view) {
		return item.setActionView(view);
	}

	public static MenuItem a(MenuItem item, int layoutId) {
		return item.setActionView(layoutId);
	}

	public static View a(MenuItem item) {
		return item.getActionView();
	}
}
