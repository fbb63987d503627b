/*
 * Stands in for the Android system in Robolectric tests. step idles the main looper and passes
 * every started AudpService intent to one service, which it builds when first needed. run and
 * runUntil call step repeatedly with short sleeps, so activities, service work and broadcasts move
 * on only while a test runs them. device prepares a clean phone, launch records the activities it
 * starts, and stop destroys those activities and the service, so each test must call stop before
 * the next one can start without an old service.
 */
package com.renbezo.audp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;

import app.punch.UdpSelectorProvider;
import net.ellazo.client.ApiBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the part of the Android system for the app under Robolectric: it runs the main looper and
 * hands every intent that the app starts AudpService with to one created service.
 */
public class Host {
	/**
	 * Built on the first AudpService start and shared by all later starts until stop clears it.
	 */
	public static ServiceController<AudpService> service;
	private static final List<ActivityController<?>> activities = new ArrayList<>();
	/**
	 * Never reset, so every onStartCommand in the JVM gets a new, rising start id.
	 */
	private static int startId;

	/**
	 * External storage: one folder for the whole JVM, as on a phone, where its path never changes
	 * (androidx's FileProvider keeps the first root it finds), emptied for each device.
	 */
	private static final File storage = new File("target/storage-" + ProcessHandle.current().pid()).getAbsoluteFile();

	/**
	 * Deletes the folder's contents depth-first but keeps the folder, and a plain file ends the
	 * recursion because listFiles gives null for it.
	 */
	private static void empty(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files) {
				empty(file);
				file.delete();
			}
	}

	/**
	 * Sets the device up as a phone is: an Android id, the public folders (Downloads) inside
	 * external storage, and an installation uuid; the API clients point at the app's server.
	 */
	public static Application device(String androidId) {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		// Emptying and recreating the folder means no file from an earlier test remains.
		empty(storage);
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
		// The API clients are pointed at the server named in the app's resources.
		ApiBase.setBaseHost(app.getString(R.string.app_server));
		Prefs.resetUuid(app);
		return app;
	}

	/** Runs the main looper and the service for the given time. */
	public static void run(long millis) {
		long end = System.currentTimeMillis() + millis;
		// do-while performs at least one step, even when millis is 0.
		do {
			step();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the run early.
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the condition holds, at most the given time; tells whether it held. */
	public static boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean())
				return true;
			// Between checks, run(50) does about three steps with 20 ms sleeps.
			run(50);
		}
		// One last check after the deadline means a condition that became true during the final
		// run still counts.
		return condition.getAsBoolean();
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Intents for any other service are dropped.
			if (!AudpService.class.getName().equals(intent.getComponent().getClassName()))
				continue;
			if (service == null)
				service = Robolectric.buildService(AudpService.class).create();
			service.get().onStartCommand(intent, 0, ++startId);
			// Idling after each start lets work the service posts to the main thread run before
			// the next intent is handled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** How many broadcasts of the action the app has sent. */
	public static int broadcasts(String action) {
		int count = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				count++;
		return count;
	}

	/** The drawable the activity's status menu item shows (0 for none). */
	public static int statusDot(Activity activity) {
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menuItemStatus);
		// The resource id the icon drawable was created from; 0 when there is no icon.
		return item.getIcon() == null ? 0 : shadowOf(item.getIcon()).getCreatedFromResId();
	}

	/** Launches an activity; stop() destroys it. */
	public static <T extends Activity> T launch(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		activities.add(controller);
		return controller.get();
	}

	/** Destroys the launched activities and the service. */
	public static void stop() {
		for (ActivityController<?> controller : activities)
			controller.pause().stop().destroy();
		activities.clear();
		shadowOf(Looper.getMainLooper()).idle();
		if (service != null) {
			// The service shuts its network side down in the background; the next service of
			// this process must not start before that has ended.
			service.destroy();
			// The wait is at most 10 seconds for UdpSelectorProvider.scheduler to become null.
			runUntil(() -> UdpSelectorProvider.scheduler == null, 10000);
		}
		// Cleared in every case, so the next test builds a new service.
		service = null;
	}
}
