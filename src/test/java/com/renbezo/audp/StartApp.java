/*
 * Launches the app on one device for a person to watch, not to assert. It optionally registers and
 * stores a user from system properties, launches AudpActivity and runs the device for
 * start.seconds, 8 by default. It then prints the visible screen text, the status icon, the latest
 * toast and every activity the main activity started, before stopping the device.
 */
package com.renbezo.audp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.hashing.HashAndNetUtil;
import backend.Backend;
import net.ellazo.client.RegisterClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as its host would: the backend stand-in first, then the launcher activity, with
 * AudpService handed every intent the app starts it with; runs for some seconds and prints what
 * the screen shows. -Dstart.user and -Dstart.password store a user (registered with the backend
 * first); -Dstart.seconds sets how long it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Backend.ensureStarted();
		android.app.Application app = Host.device("start-device");
		String user = System.getProperty("start.user");
		if (user != null) {
			// The key is the salted hash of user and password, with an empty password if none is
			// given. register's result is printed, not checked, so a user already registered still
			// gets stored.
			String key = HashAndNetUtil.saltedHashHex(user, System.getProperty("start.password", ""));
			System.out.println("register " + user + ": " + new RegisterClient().register(Prefs.getUuid(app), user, key, user, "android").describe());
			Prefs.saveCredentials(app, user, key);
		}
		Activity activity = Host.launch(AudpActivity.class);
		Host.run(1000 * Long.getLong("start.seconds", 8));
		// The focus change comes after the wait, and one more second lets the screen react before
		// it is printed.
		activity.onWindowFocusChanged(true);
		Host.run(1000);
		System.out.println("== screen: " + activity.getTitle() + (activity.getActionBar() == null ? "" : " / action bar: " + activity.getActionBar().getTitle()));
		print(activity.getWindow().getDecorView());
		// Status is printed only when an options menu exists. An action view on the status item is
		// read as progress; otherwise the dot drawable picks the label.
		if (shadowOf(activity).getOptionsMenu() != null) {
			int id = Host.statusDot(activity);
			boolean busy = shadowOf(activity).getOptionsMenu().findItem(R.id.menuItemStatus).getActionView() != null;
			System.out.println("status icon: " + (busy ? "progress" : id == R.drawable.dot_green ? "green dot (connected)" : id == R.drawable.dot_red ? "red dot (not connected)" : "none"));
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		Intent next;
		// Drains every queued started activity, not just the first.
		while ((next = shadowOf(activity).getNextStartedActivity()) != null)
			System.out.println("started next: " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.toString()));
		Host.stop();
	}

	/**
	 * Walks depth first, skipping invisible views together with their children. It prints any
	 * non-empty TextView text, which includes Buttons and EditTexts since they extend TextView.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
