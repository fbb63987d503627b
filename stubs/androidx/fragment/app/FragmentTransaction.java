// Stand-in for the support library's FragmentTransaction (outside code): hands on to Android's.
package androidx.fragment.app;

public class FragmentTransaction {
	private final android.app.FragmentTransaction transaction;

	public FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	public FragmentTransaction replace(int containerViewId, Fragment fragment) {
		transaction.replace(containerViewId, fragment);
		return this;
	}

	public FragmentTransaction addToBackStack(String name) {
		transaction.addToBackStack(name);
		return this;
	}

	public int commit() {
		return transaction.commit();
	}
}
