// Stand-in for the support library's FragmentManager (outside code): hands on to Android's.
package androidx.fragment.app;

public class FragmentManager {
	private final android.app.FragmentManager manager;

	public FragmentManager(android.app.FragmentManager manager) {
		this.manager = manager;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(manager.beginTransaction());
	}

	public void popBackStack() {
		manager.popBackStack();
	}
}
