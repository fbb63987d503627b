package com.renbezo.audp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchWithoutUserOpensLogin() {
		AudpActivity activity = Robolectric.buildActivity(AudpActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(36, Prefs.getUuid(activity).length());
	}

	@Test
	public void launchWithUserShowsMainScreen() {
		ActivityController<AudpActivity> controller = Robolectric.buildActivity(AudpActivity.class);
		Prefs.saveCredentials(controller.get(), "ann@example.com", "key");
		AudpActivity activity = controller.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertFalse(next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName()));
		assertEquals("Send", ((Button) activity.findViewById(R.id.btn_main_send)).getText().toString());
		assertEquals("Receive", ((Button) activity.findViewById(R.id.btn_main_recv)).getText().toString());
		assertEquals("ann@example.com", activity.getActionBar().getTitle().toString());
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menuItemStatus));
	}
}
