// Stand-in for the support library's FragmentManager (outside code): hands on to Android's.
package b.h.a;

import android.app.FragmentManager;

public class Fragments {
	private final FragmentManager manager;

	public Fragments(FragmentManager manager) {
		this.manager = manager;
	}

	/** Begins a transaction. */
	public n a() {
		return new n(manager.beginTransaction());
	}

	/** Pops the back stack. */
	public void d() {
		manager.popBackStack();
	}
}
