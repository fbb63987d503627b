/*
 * Checks what AudpActivity shows when launched under Robolectric. Without saved credentials it
 * starts LoginActivity and has already created a uuid. With credentials it stays on the main
 * screen, shows Send and Receive, and uses the username as its title. A receive link fills the
 * receive code field. Host.stop after each test destroys the launched activities and any service.
 */
package com.renbezo.audp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
		// 36 characters is the text form of a UUID with its hyphens.
		assertEquals(36, Prefs.getUuid(activity).length());
	}

	@Test
	public void launchWithUserShowsMainScreen() {
		Prefs.saveCredentials(RuntimeEnvironment.getApplication(), "ann@example.com", "key");
		AudpActivity activity = Host.launch(AudpActivity.class);
		// 100 ms of running lets posted work and service starts happen before the checks.
		Host.run(100);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Send", ((Button) activity.findViewById(R.id.btn_main_send)).getText().toString());
		assertEquals("Receive", ((Button) activity.findViewById(R.id.btn_main_recv)).getText().toString());
		assertEquals("ann@example.com", activity.getActionBar().getTitle().toString());
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menuItemStatus));
	}

	@Test
	public void receiveLinkOpensReceiveScreenWithItsCode() {
		Prefs.saveCredentials(RuntimeEnvironment.getApplication(), "ann@example.com", "key");
		// The link's code query parameter is what must appear in the receive field.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/receive?code=XYZ"))
				.setClass(RuntimeEnvironment.getApplication(), AudpActivity.class);
		// Built directly rather than through Host.launch, so the test destroys it itself at the
		// end.
		ActivityController<AudpActivity> controller = Robolectric.buildActivity(AudpActivity.class, link).setup();
		Host.run(100);
		assertEquals("XYZ", ((EditText) controller.get().findViewById(R.id.recv_code)).getText().toString());
		controller.pause().stop().destroy();
	}
}
