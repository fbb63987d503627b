/*
 * Covers the preferences screen, the boot alarm that starts the version check, how FcmService
 * reacts to push messages and tokens, and version comparison. Each test gets a fresh device with
 * the backend running. Tests choose the version the backend reports through the backend.version
 * property, and tearDown clears it. Host.broadcasts is compared against counts from earlier in the
 * same test to tell whether another broadcast was sent.
 */
package com.renbezo.audp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import app.hashing.HashAndNetUtil;
import backend.Backend;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsScheduleAndPushTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Backend.ensureStarted();
		app = Host.device("device-1");
	}

	@After
	public void tearDown() {
		Host.stop();
		// Cleared so a version chosen in one test never reaches the next.
		System.clearProperty("backend.version");
	}

	@Test
	public void settingsScreen() {
		Prefs.saveCredentials(app, "ann@example.com", "key");
		ActivityController<AudpPrefsActivity> controller = Robolectric.buildActivity(AudpPrefsActivity.class).setup();
		PreferenceFragment screen = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
		// Credentials and internal ids are stored preferences that the screen must not show.
		for (int hidden : new int[] { R.string.prefs_uuid, R.string.prefs_reg_id, R.string.prefs_password, R.string.prefs_users_autocomplete })
			assertNull(screen.findPreference(app.getString(hidden)));
		Preference username = screen.findPreference(app.getString(R.string.prefs_username));
		// The summary shows the stored user, and clicking it starts LoginActivity.
		assertEquals("ann@example.com. Click to change", username.getSummary().toString());
		username.getOnPreferenceClickListener().onPreferenceClick(username);
		assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

		ListPreference listBy = (ListPreference) screen.findPreference(app.getString(R.string.prefs_list_by));
		// Value "2" shows the summary "Size".
		listBy.setValue("2");
		assertEquals("Size", listBy.getSummary().toString());
		controller.pause().stop().destroy();
		// Closing the screen after a change sends exactly one PREFS_CHANGED.
		assertEquals(1, Host.broadcasts("com.renbezo.audp.AudpPrefs.PREFS_CHANGED"));

		// Opening and closing again without a change sends none, so the count stays at 1.
		Robolectric.buildActivity(AudpPrefsActivity.class).setup().pause().stop().destroy();
		assertEquals(1, Host.broadcasts("com.renbezo.audp.AudpPrefs.PREFS_CHANGED"));
	}

	@Test
	public void bootSetsTheAlarmThatStartsTheUpdateCheck() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.run(50);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Boot schedules exactly one repeating RTC_WAKEUP alarm every 20 × 60 × 1000 = 1,200,000
		// ms, whose intent starts AudpService with action 4.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(20 * 60 * 1000, alarm.getIntervalMs());
		Intent start = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AudpService.class.getName(), start.getComponent().getClassName());
		assertEquals(4, start.getIntExtra("com.renbezo.AudpActivity.EXTRA_ACTION", 0));

		System.setProperty("backend.version", "1.1");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		app.startService(start);
		assertTrue(Host.runUntil(() -> shadowOf(notifications).getNotification(175) != null, 10000));
		// Running the check adds no second alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals("Version available 1.1", shadowOf(shadowOf(notifications).getNotification(175)).getContentText().toString());
		long checked = RenbezoUtils.readLong(app, "lastVersionCheckTime");

		// Started again right after a check, the time stays the same and nothing is shown even for
		// 9.0, so no check runs while the last one is recent.
		notifications.cancelAll();
		System.setProperty("backend.version", "9.0");
		app.startService(start);
		Host.run(1500);
		assertNull(shadowOf(notifications).getNotification(175));
		assertEquals(checked, RenbezoUtils.readLong(app, "lastVersionCheckTime"));

		// With the last check time reset to 0 the check runs again, as the positive time shows,
		// yet these versions raise no notification.
		for (String version : new String[] { "1.0", "0.9.9" }) {
			RenbezoUtils.writeLong(app, "lastVersionCheckTime", 0);
			System.setProperty("backend.version", version);
			app.startService(start);
			Host.run(1500);
			assertTrue(RenbezoUtils.readLong(app, "lastVersionCheckTime") > 0);
			assertNull(shadowOf(notifications).getNotification(175));
		}
	}

	@Test
	public void pushMessagesAndTokens() {
		// A message with a refresh extra starts AudpService with action 5; the same message
		// without it starts nothing.
		Intent message = new Intent(app, FcmService.class).putExtra("from", "push-server").putExtra("refresh", "1");
		Robolectric.buildService(FcmService.class, message).create().startCommand(0, 1);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AudpService.class.getName(), started.getComponent().getClassName());
		assertEquals(5, started.getIntExtra("com.renbezo.AudpActivity.EXTRA_ACTION", 0));
		Robolectric.buildService(FcmService.class, new Intent(app, FcmService.class).putExtra("from", "push-server")).create().startCommand(0, 2);
		assertNull(shadowOf(app).getNextStartedService());

		Intent token = new Intent(app, FcmService.class).putExtra("token", "token-2");
		// A new token is stored as the reg id and sends one LOGIN_CHANGED; the same token again
		// sends none.
		Robolectric.buildService(FcmService.class, token).create().startCommand(0, 3);
		assertEquals("token-2", Prefs.getPrefString(app, R.string.prefs_reg_id));
		assertEquals(1, Host.broadcasts("com.renbezo.audp.LoginActivity.LOGIN_CHANGED"));
		Robolectric.buildService(FcmService.class, token).create().startCommand(0, 4);
		assertEquals(1, Host.broadcasts("com.renbezo.audp.LoginActivity.LOGIN_CHANGED"));

		Prefs.saveCredentials(app, "ann@example.com", "key");
		Host.launch(AudpActivity.class);
		// A logged-in launch stores the FirebaseInstanceId token and sends a second LOGIN_CHANGED.
		assertEquals(FirebaseInstanceId.getInstance().getToken(), Prefs.getPrefString(app, R.string.prefs_reg_id));
		assertEquals(2, Host.broadcasts("com.renbezo.audp.LoginActivity.LOGIN_CHANGED"));
	}

	@Test
	public void versionComparison() {
		// Parts compare as numbers, so "1.2" < "1.10" because 2 < 10. A missing part ranks lower,
		// so "1.0" < "1.0.1". A null second argument never gives a negative result.
		assertTrue(HashAndNetUtil.compareVersions("1.0", "1.1") < 0);
		assertTrue(HashAndNetUtil.compareVersions("1.2", "1.10") < 0);
		assertTrue(HashAndNetUtil.compareVersions("1.0", "1.0.1") < 0);
		assertTrue(HashAndNetUtil.compareVersions("1.0.1", "1.0") > 0);
		assertTrue(HashAndNetUtil.compareVersions("2", "1.9.9") > 0);
		assertEquals(0, HashAndNetUtil.compareVersions("1.0.3", "1.0.3"));
		assertFalse(HashAndNetUtil.compareVersions("1.0", null) < 0);
	}
}
