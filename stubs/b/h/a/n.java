// Stand-in for the support library's FragmentTransaction (outside code): hands on to Android's.
package b.h.a;

import android.app.FragmentTransaction;

public class n {
	private final FragmentTransaction transaction;

	public n(FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	/** Replaces the container's fragment. */
	public n a(int containerId, d_2 fragment) {
		transaction.replace(containerId, fragment);
		return this;
	}

	/** Adds the transaction to the back stack. */
	public n a(String name) {
		transaction.addToBackStack(name);
		return this;
	}

	/** Commits. */
	public int a() {
		return transaction.commit();
	}
}
