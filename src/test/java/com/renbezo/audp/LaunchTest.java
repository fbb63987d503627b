package com.renbezo.audp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void launchWithoutUserOpensLogin() {
		AudpActivity activity = Host.launch(AudpActivity.class);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(36, Prefs.getUuid(activity).length());
	}

	@Test
	public void launchWithUserShowsMainScreen() {
		Prefs.saveCredentials(RuntimeEnvironment.getApplication(), "ann@example.com", "key");
		AudpActivity activity = Host.launch(AudpActivity.class);
		Host.run(100);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Send", ((Button) activity.findViewById(R.id.btn_main_send)).getText().toString());
		assertEquals("Receive", ((Button) activity.findViewById(R.id.btn_main_recv)).getText().toString());
		assertEquals("ann@example.com", activity.getActionBar().getTitle().toString());
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menuItemStatus));
	}
}
