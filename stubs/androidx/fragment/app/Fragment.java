// Stand-in for the support library's Fragment (outside code): Android's own Fragment, whose
// callbacks the screens override.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
	/** The host activity. */
	public final FragmentActivity requireActivity() {
		// Null when detached; the library throws instead.
		return (FragmentActivity) getActivity();
	}
}
