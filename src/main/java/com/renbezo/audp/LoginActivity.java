/*
 * Lets the user sign in by email login, registration or browser OAuth, then stores credentials and
 * sends the login-changed broadcast that AudpService listens for. The login and register buttons
 * reveal the email and password fields on the first click and submit only on a later click, after
 * validating both and hashing them through saltedHashHex. Each request runs in an AsyncTask behind
 * a cancelable ProgressDialog, and every result passes through onLoginResult, which dismisses the
 * dialog and either finishes the activity or shows a toast. The OAuth path opens the browser and
 * polls the server for a result keyed by the stored uuid.
 */
package com.renbezo.audp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.ellazo.client.LoginClient;
import net.ellazo.client.OAuthClient;
import net.ellazo.client.RegisterClient;
import app.hashing.HashAndNetUtil;
import net.common.hashing.InputValidator;

import java.net.HttpURLConnection;

public class LoginActivity extends Activity {
	private ProgressDialog progressDialog;
	private Button loginButton;
	private Button registerButton;
	private Button googleButton;
	private Button otherButton;
	private EditText welcomeText;
	private EditText passwordEdit;
	private TextView passwordLabel;
	private EditText emailEdit;
	private TextView emailLabel;
	private void startGoogleLogin() {
		// The same uuid goes into the browser URL and into every poll, which is how the polled
		// result is matched to this login.
		final String uuid = Prefs.getPrefString(this, R.string.prefs_uuid);
		String authUri = String.format("https://%s/Oauth2?uuid=%s&provider=google",
				getString(R.string.app_server), uuid);
		Intent authActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(authUri));
		// polls the server once a second until the browser login has finished
		final class Oauth2ResultTask extends AsyncTask<Void, Void, Boolean> {
			OAuthClient.OAuthResult result;
			/**
			 * Set from the main thread and read by the polling loop, which has no other way out
			 * while the server keeps answering 204.
			 */
			boolean cancelled;
			@Override
			protected Boolean doInBackground(Void... params) {
				for (;;) {
					if (cancelled) {
						RenbezoUtils.logger.exiting("Oauth2ResultTask", "doInBackground");
						return false;
					}
					RenbezoUtils.logger.entering("Oauth2ResultTask", "doInBackground loop");
					try {
						// An interrupt from cancel(true) only cuts the sleep short; the loop ends
						// on the cancelled check at the top of the next pass.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					OAuthClient client = new OAuthClient();
					// A new OAuthClient is made for each pass.
					result = client.fetch(uuid);
					if (result.isSuccess()) {
						return true;
					} else if (result.responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
						continue;
					} else {
						return false;
					}
				}
			}
			public void cancelTask() {
				// The flag is set before cancel(true) interrupts the sleep, so the loop sees it
				// when it wakes.
				cancelled = true;
				cancel(true);
			}
			protected void onPostExecute(Boolean success) {
				RenbezoUtils.logger.entering("Oauth2ResultTask", "onPostExecute: " + success);
				// A success with an empty user name also fails and reports the server's error. A
				// failed fetch reports describe().
				if (!success || HashAndNetUtil.isNullOrEmpty(result.userName)) {
					onLoginResult(false, success ? result.serverError : result.describe(), null, null, 0);
				}
				else {
					// For OAuth the returned user name and key are stored in the places that email
					// login fills with the email and password hash.
					onLoginResult(true, null, result.userName, result.key, result.challenge);
				}
			}
			@Override
			protected void onCancelled() {
				RenbezoUtils.logger.entering("Oauth2ResultTask", "onCancelled");
				result.serverError = "Cancelled";
				onPostExecute(true);
			}
		}
		final Oauth2ResultTask task = new Oauth2ResultTask();
		// The dialog is cancelable, and cancelling it, for example with Back, stops the polling
		// task.
		progressDialog = ProgressDialog.show(this, "Google login", "", true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						task.cancelTask();
					}
				});
		Toast.makeText(LoginActivity.this, "Opening browser for Google login", Toast.LENGTH_LONG).show();
		// The browser opens before polling starts; the dialog stays up until a result or a cancel.
		startActivity(authActivity);
		task.execute();
	}
	private void focusAndShowKeyboard(EditText edit) {
		edit.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);

	}
	/**
	 * Expects progressDialog to be showing. On success it stores the credentials and sends the
	 * challenge with the login-changed broadcast, which AudpService uses to rebuild its
	 * TaskManager context.
	 */
	private void onLoginResult(boolean success, String message, String email, String password, long challenge) {
		progressDialog.dismiss();
		if (success) {
			Toast.makeText(LoginActivity.this, "Welcome!", Toast.LENGTH_LONG).show();
			Prefs.saveCredentials(this, email, password);
			sendBroadcast(new Intent("com.renbezo.audp.LoginActivity.LOGIN_CHANGED")
			.putExtra("com.renbezo.audp.LoginActivity.EXTRA_CHALLENGE", challenge));
			finish();
		} else {
			Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
		}
	}
	private void onLoginClick() {
		// The first click only reveals the form; the check on field visibility makes a later click
		// submit it.
		if (emailEdit.getVisibility() != View.VISIBLE) {
			welcomeText.setVisibility(View.GONE);
			emailLabel.setVisibility(View.VISIBLE);
			emailEdit.setVisibility(View.VISIBLE);
			passwordLabel.setVisibility(View.VISIBLE);
			passwordEdit.setVisibility(View.VISIBLE);
			focusAndShowKeyboard(emailEdit);
			// Disabling the other buttons leaves this one as the only way to submit the revealed
			// form.
			registerButton.setEnabled(false);
			googleButton.setEnabled(false);
			return;
		}
		final String email = emailEdit.getText().toString();
		final String password = passwordEdit.getText().toString();
		if (!InputValidator.isValidEmail(email)) {
			Toast.makeText(LoginActivity.this, "Invalid email", Toast.LENGTH_LONG).show();
			focusAndShowKeyboard(emailEdit);
			return;
		}
		if (!InputValidator.isValidPassword(password)) {
			Toast.makeText(LoginActivity.this, "Invalid password", Toast.LENGTH_LONG).show();
			focusAndShowKeyboard(passwordEdit);
			return;
		}
		final String uuid = Prefs.getPrefString(this, R.string.prefs_uuid);
		// The plain password goes no further than this call; the request, stored credentials and
		// broadcast all use the hash.
		final String hashedPassword = HashAndNetUtil.saltedHashHex(email, password);
		final String regId = Prefs.getPrefString(this, R.string.prefs_reg_id);
		AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void,Void,Boolean>() {
			LoginClient.LoginResult result;
			@Override
			protected Boolean doInBackground(Void... params) {
				LoginClient login = new LoginClient();
				// Sends the uuid, email, hash and current registration id.
				result = login.login(uuid, email, hashedPassword, regId);
				return result.isSuccess();
			}
			protected void onPostExecute(Boolean success) {
				String message = null;
				if (success == false) {
					// A 401 becomes "Wrong user or password"; other failures show the error text,
					// or the response message when there is no error.
					if (result.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						message = "Wrong user or password";
					} else {
						message = result.error != null ? result.error.toString() : result.responseMessage;
					}
				}
				// The session id returned by the server is passed on as the challenge.
				onLoginResult(success, message, email, hashedPassword, result.sessionId);
			};
		};
		progressDialog = ProgressDialog.show(this, "Login", "login", true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// After cancel(true) onPostExecute does not run, and the dialog has
						// already closed itself by being cancelled.
						task.cancel(true);
					}
				});

		task.execute();
	}
	private void onRegisterClick() {
		// Mirrors onLoginClick: the first click reveals the form and disables login and the
		// browser option.
		if (emailEdit.getVisibility() != View.VISIBLE) {
			welcomeText.setVisibility(View.GONE);
			emailLabel.setVisibility(View.VISIBLE);
			emailEdit.setVisibility(View.VISIBLE);
			passwordLabel.setVisibility(View.VISIBLE);
			passwordEdit.setVisibility(View.VISIBLE);
			focusAndShowKeyboard(emailEdit);
			loginButton.setEnabled(false);
			googleButton.setEnabled(false);
			return;
		}
		final String email = emailEdit.getText().toString();
		final String password = passwordEdit.getText().toString();
		if (!InputValidator.isValidEmail(email)) {
			Toast.makeText(LoginActivity.this, "Invalid email", Toast.LENGTH_LONG).show();
			focusAndShowKeyboard(emailEdit);
			return;
		}
		if (!InputValidator.isValidPassword(password)) {
			Toast.makeText(LoginActivity.this, "Invalid password", Toast.LENGTH_LONG).show();
			focusAndShowKeyboard(passwordEdit);
			return;
		}
		final String uuid = Prefs.getPrefString(this, R.string.prefs_uuid);
		final String hashedPassword = HashAndNetUtil.saltedHashHex(email, password);
		AsyncTask<Void,Void,Boolean> task = new AsyncTask<Void,Void,Boolean>() {
			RegisterClient.RegisterResult result;
			@Override
			protected Boolean doInBackground(Void... params) {
				RegisterClient regClient = new RegisterClient();
				// The email is passed twice, along with the literal "android".
				result = regClient.register(uuid, email, hashedPassword, email, "android");
				return result.isSuccess();
			}
			protected void onPostExecute(Boolean success) {
				String message = null;
				if (success == false) {
					// 403 and 409 get their own messages; other failures fall back to the error
					// text or response message.
					if (result.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
						message = "Wrong user or password";
					} else if (result.responseCode == HttpURLConnection.HTTP_CONFLICT) {
						message = "User already exist";
					} else {
						message = result.error != null ? result.error.toString() : result.responseMessage;
					}
				}
				// The registration id from the response is passed on as the challenge.
				onLoginResult(success, message, email, hashedPassword, result.registrationId);
			};
		};
		progressDialog = ProgressDialog.show(this, "Register", "Register", true, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						task.cancel(true);
					}
				});
		task.execute();
	}
	private void showOtherOptions() {
		// Hides the browser login and reveals the email login and register buttons.
		googleButton.setVisibility(View.GONE);
		otherButton.setVisibility(View.GONE);
		loginButton.setVisibility(View.VISIBLE);
		registerButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setTitle("Renbezo Login");
		// The casts expect the login layout to hold these view types, including an EditText for
		// the welcome text.
		loginButton = (Button) findViewById(R.id.btn_login_renbezo);
		registerButton = (Button) findViewById(R.id.btn_login_register);
		googleButton = (Button) findViewById(R.id.btn_login_google);
		otherButton = (Button) findViewById(R.id.btn_login_other);
		welcomeText = (EditText) findViewById(R.id.edit_login_welcome);
		passwordEdit = (EditText) findViewById(R.id.edit_login_password);
		passwordLabel = (TextView) findViewById(R.id.txt_login_password);
		emailEdit = (EditText) findViewById(R.id.edit_login_email);
		emailLabel = (TextView) findViewById(R.id.txt_login_email);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onLoginClick();
			}
		});
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRegisterClick();
			}
		});
		googleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startGoogleLogin();
			}
		});
		otherButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showOtherOptions();
			}
		});
	}
}
