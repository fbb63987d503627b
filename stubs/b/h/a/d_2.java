// Stand-in for the support library's Fragment (outside code): hands on to Android's Fragment,
// whose callbacks call the hooks the screens override.
package b.h.a;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class d_2 extends Fragment {
	/** Makes the view. */
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	/** Create. */
	public void c(Bundle savedInstanceState) {
	}

	/** After the view exists, with the saved state. */
	public void b(Bundle savedInstanceState) {
	}

	/** Shows. */
	public void N() {
	}

	/** Stops showing. */
	public void M() {
	}

	/** Destroyed. */
	public void K() {
	}

	/** Saves state. */
	public void e(Bundle outState) {
	}

	/** Attached. */
	public void a(Context context) {
	}

	/** Permission result. */
	public void a(int requestCode, String[] permissions, int[] grantResults) {
	}

	/** Activity result. */
	public void a(int requestCode, int resultCode, Intent data) {
	}

	/** Context menu item chosen. */
	public boolean a(MenuItem item) {
		return false;
	}

	/** The context. */
	public Context k() {
		return getContext();
	}

	/** The host activity. */
	public androidx.appcompat.app.d_2 d() {
		return (androidx.appcompat.app.d_2) getActivity();
	}

	/** The arguments. */
	public Bundle i() {
		return getArguments();
	}

	public void m(Bundle args) {
		setArguments(args);
	}

	/** Starts an activity for a result. */
	public void a(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	/** Registers a view for the context menu. */
	public void a(View view) {
		registerForContextMenu(view);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return a(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		b(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		N();
	}

	@Override
	public void onPause() {
		super.onPause();
		M();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		K();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		e(outState);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		a(context);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		a(requestCode, resultCode, data);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return a(item);
	}
}
