/*
 * Drives the login screen, the main screen and AudpService under Robolectric against the backend
 * that Backend.ensureStarted provides, with Host standing in for the system. Each test starts from
 * a fresh device and a random email, so accounts never clash, and tearDown stops the activities
 * and the service. The tests cover registering and logging in through the UI, the refusal toasts,
 * the Google sign-in round trip through a browser link, and the status dot going green or staying
 * red as the service logs in. They also call the server's ticket and verify rules directly through
 * the API clients.
 */
package com.renbezo.audp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import app.hashing.HashAndNetUtil;
import backend.Backend;
import net.ellazo.client.LoginClient;
import net.ellazo.client.RegisterClient;
import net.ellazo.client.TicketCreateClient;
import net.ellazo.client.TicketGetClient;
import net.ellazo.client.VerifyClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Backend.ensureStarted();
		// device clears storage and sets a new Android id and uuid, so each test starts as a fresh
		// phone.
		app = Host.device("device-1");
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	static String newEmail() {
		// Eight characters of a random UUID make the address unique for each call.
		return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
	}

	/** Fills the email form of the login screen and presses the given button twice, as a user does. */
	private LoginActivity submit(int button, String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// This button shows the email form, and the first press of the given button comes before
		// the fields are filled, as a user would press it.
		login.findViewById(R.id.btn_login_other).performClick();
		login.findViewById(button).performClick();
		((EditText) login.findViewById(R.id.edit_login_email)).setText(email);
		((EditText) login.findViewById(R.id.edit_login_password)).setText(password);
		// The toast is reset so the wait below sees only a toast caused by this submit.
		ShadowToast.reset();
		login.findViewById(button).performClick();
		// The wait ends on success (the screen finishing) or on refusal (any toast), with a limit
		// of 8 seconds.
		Host.runUntil(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null, 8000);
		return login;
	}

	@Test
	public void registerThenLogIn() {
		String email = newEmail();
		assertTrue(submit(R.id.btn_login_register, email, "secret1").isFinishing());
		assertEquals(email, Prefs.getUsername(app));
		// The stored password is the salted hash of the email and password, not the password
		// itself.
		assertEquals(HashAndNetUtil.saltedHashHex(email, "secret1"), Prefs.getPrefString(app, R.string.prefs_password));
		// A successful registration sends exactly one login-changed broadcast.
		assertEquals(1, Host.broadcasts("com.renbezo.audp.LoginActivity.LOGIN_CHANGED"));

		// Credentials and recorded broadcasts are cleared, so the login that follows is a real
		// login and its broadcast is counted alone.
		Prefs.saveCredentials(app, "", "");
		shadowOf(app).clearBroadcastIntents();
		assertTrue(submit(R.id.btn_login_renbezo, email, "secret1").isFinishing());
		assertEquals(email, Prefs.getUsername(app));
		assertEquals(1, Host.broadcasts("com.renbezo.audp.LoginActivity.LOGIN_CHANGED"));
	}

	@Test
	public void loginScreenRefusals() {
		String email = newEmail();
		assertTrue(submit(R.id.btn_login_register, email, "secret1").isFinishing());
		assertFalse(submit(R.id.btn_login_renbezo, email, "wrong-password").isFinishing());
		assertEquals("Wrong user or password", ShadowToast.getTextOfLatestToast());
		// The account registered at the start makes a second registration with the same email a
		// duplicate.
		assertFalse(submit(R.id.btn_login_register, email, "secret1").isFinishing());
		assertEquals("User already exist", ShadowToast.getTextOfLatestToast());
		assertFalse(submit(R.id.btn_login_register, "not-an-email", "secret1").isFinishing());
		assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());
		assertFalse(submit(R.id.btn_login_renbezo, email, "123").isFinishing());
		assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void googleLoginStoresTheSignedInAccount() throws Exception {
		String account = newEmail();
		// The property names the account that the sign-in should yield, and the last assertion
		// expects it as the saved username.
		System.setProperty("backend.google.account", account);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_login_google).performClick();
		// The click starts a view intent for the server's Oauth2 page, and the link carries the
		// device uuid.
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("/Oauth2", browser.getData().getPath());
		assertEquals(Prefs.getUuid(app), browser.getData().getQueryParameter("uuid"));
		// Until the page is fetched, 1.5 seconds of running must not finish the login.
		Host.run(1500);
		assertFalse(login.isFinishing());
		// Fetching the link does what the browser would do, and after that the activity must
		// finish within 8 seconds.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(Host.runUntil(login::isFinishing, 8000));
		assertEquals(account, Prefs.getUsername(app));
	}

	private Activity launchAs(String email, String key) {
		Prefs.saveCredentials(app, email, key);
		Activity activity = Host.launch(AudpActivity.class);
		// Focus is given by hand so the activity runs its window-focus handling.
		activity.onWindowFocusChanged(true);
		return activity;
	}

	@Test
	public void statusGoesGreenOnceTheServiceLogsInAndEchoes() {
		String email = newEmail(), key = HashAndNetUtil.saltedHashHex(email, "secret1");
		// Registering through the API gives the service an account to log in with the same key.
		assertTrue(new RegisterClient().register(Prefs.getUuid(app), email, key, email, "android").isSuccess());
		Activity activity = launchAs(email, key);
		// Focus is given again on every poll, and the dot has up to 15 seconds to turn green.
		assertTrue(Host.runUntil(() -> {
			activity.onWindowFocusChanged(true);
			return Host.statusDot(activity) == R.drawable.dot_green;
		}, 15000));

		// the echoes queued at the start end first (each ends with a status): 5 s without one
		long[] quiet = { Host.broadcasts(Intent.ACTION_MAIN), System.currentTimeMillis() };
		// The quiet window restarts whenever the ACTION_MAIN count changes, and the wait ends once
		// 5 seconds pass with no change, at most 30 seconds in all; the array lets the lambda
		// update these values.
		assertTrue(Host.runUntil(() -> {
			if (Host.broadcasts(Intent.ACTION_MAIN) != quiet[0]) {
				quiet[0] = Host.broadcasts(Intent.ACTION_MAIN);
				quiet[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - quiet[1] > 5000;
		}, 30000));
		// the network drops and comes back within the 29 seconds of the last echo
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the simulated drop.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// No active network plus a connectivity broadcast acts as a lost connection, and the dot
		// must turn red within 5 seconds.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Host.runUntil(() -> Host.statusDot(activity) == R.drawable.dot_red, 5000));
		shadowOf(connectivity).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Host.runUntil(() -> Host.statusDot(activity) == R.drawable.dot_green, 5000));
	}

	@Test
	public void statusStaysRedWithAWrongKey() {
		String email = newEmail();
		// The account is registered with one key and the app runs with another, so the service's
		// login fails.
		assertTrue(new RegisterClient().register(Prefs.getUuid(app), email, "right", email, "android").isSuccess());
		Activity activity = launchAs(email, "wrong");
		// After 5 seconds of running, a focus change refreshes the dot, which must still be red.
		Host.run(5000);
		activity.onWindowFocusChanged(true);
		Host.run(500);
		assertEquals(R.drawable.dot_red, Host.statusDot(activity));
	}

	@Test
	public void ticketAndVerifyRules() {
		// The uuids are built from the random emails, so they are unique too.
		String sender = newEmail(), receiver = newEmail(), senderUuid = "s-" + sender, receiverUuid = "r-" + receiver;
		String senderKey = "k1", receiverKey = "k2";
		new RegisterClient().register(senderUuid, sender, senderKey, sender, "android");
		new RegisterClient().register(receiverUuid, receiver, receiverKey, receiver, "android");
		assertTrue(new LoginClient().login(senderUuid, sender, senderKey, null).isSuccess());
		assertTrue(new LoginClient().login(receiverUuid, receiver, receiverKey, null).isSuccess());

		TicketCreateClient.TicketCreateResult created = new TicketCreateClient().createTicket(senderUuid, sender, receiver, "hello", true);
		// describe() puts the result's details into the failure message.
		assertTrue(created.describe(), created.isSuccess());
		TicketGetClient.TicketGetResult got = new TicketGetClient().getTicket(receiverUuid, receiver, created.ticketName);
		assertTrue(got.describe(), got.isSuccess());
		assertEquals(sender, got.userName);
		assertEquals(senderUuid, got.uuid);

		// An unknown ticket gets 404.
		assertEquals(404, new TicketGetClient().getTicket(receiverUuid, receiver, "NOSUCH").responseCode);
		// A sender fetching its own ticket gets 403.
		assertEquals(403, new TicketGetClient().getTicket(senderUuid, sender, created.ticketName).responseCode);
		// Creating a ticket with the receiver's uuid in the sender's name gets 403.
		assertEquals(403, new TicketCreateClient().createTicket(receiverUuid, sender, receiver, null, true).responseCode);

		// The signature is the SHA-1 hex of the receiver uuid, sender uuid, receiver email and
		// receiver key joined in that order, and adding one character to it makes verify answer
		// 403.
		String signature = HashAndNetUtil.sha1Hex(receiverUuid + senderUuid + receiver + receiverKey);
		assertTrue(new VerifyClient().verify(senderUuid, receiverUuid, receiver, "127.0.0.1", signature).isSuccess());
		assertEquals(403, new VerifyClient().verify(senderUuid, receiverUuid, receiver, "127.0.0.1", signature + "0").responseCode);
	}
}
