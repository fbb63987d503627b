/*
 * Runs the main screen of the app. On creation it sets up the action bar, points the API client at
 * the server, makes sure a UUID is stored, and opens login when no username is saved. It also
 * stores a new FCM token, wires the progress overlay, registers itself as the task-broadcast
 * listener and shows MainFragment. onStart sends share intents to SendFragment and view links to
 * ReceiveFragment, then clears the consumed data. Task callbacks do the rest: ToggleReceiver
 * results become the cached status that drives the title and menu icon, ErrorReceiver shows a
 * toast, and ReceiveFilesReceiver progress fills the overlay.
 */
package com.renbezo.audp;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renbezo.audp.broadcast.CancelReceiver;
import com.renbezo.audp.broadcast.ErrorReceiver;
import com.renbezo.audp.broadcast.ReceiveFilesReceiver;
import com.renbezo.audp.broadcast.TaskBroadcasts;
import com.renbezo.audp.broadcast.TaskBroadcasts.Executable;
import com.renbezo.audp.broadcast.TaskBroadcasts.Listener;
import com.renbezo.audp.broadcast.ToggleReceiver;

import com.google.firebase.iid.FirebaseInstanceId;

import net.ellazo.client.ApiBase;

public class AudpActivity extends AppCompatActivity implements View.OnCreateContextMenuListener, Listener {

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// AppCompat needs window features requested before setContentView, which is why this
			// comes first.
			supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
			getActionBarCompat().setSubtitle("");
			// This lookup runs before the layout is set, so the view may be absent; the null check
			// keeps that case from failing.
			TextView actionBarTitle = (TextView) this.findViewById(R.id.action_bar_subtitle);
			if(actionBarTitle != null)
				actionBarTitle.setTextColor(Color.CYAN);
			setContentView(R.layout.main);

			// Set before any API call so later requests go to the configured server.
			ApiBase.setBaseHost(getString(R.string.app_server));
			
			// An empty stored UUID is replaced here, before anything that reads it.
			if(Prefs.getUuid(this).length() == 0)
				Prefs.resetUuid(this);

			// Login opens on top of this activity, but setup below still runs. onRestart finishes
			// this activity if the user comes back without a username.
			if(!Prefs.hasUsername(this))
				startActivity(new Intent(this, LoginActivity.class));

			// Fetching FCM registration id
			final String regId = FirebaseInstanceId.getInstance().getToken();
			RenbezoUtils.logger.fine("Fcm token: " + regId);
			// Broadcasts only when a token exists and differs from the saved one, so an unchanged
			// token does not trigger a second login-changed notice.
			if(regId != null && !regId.equals(Prefs.getPrefString(this, R.string.prefs_reg_id))) {
				// New registration id -> save and notify login
				Prefs.saveRegId(this, regId);
				sendBroadcast(new Intent("com.renbezo.audp.LoginActivity.LOGIN_CHANGED"));
			}

			statusText = (TextView)findViewById(R.id.txt_progress);
			progressBar = (ProgressBar)findViewById(R.id.bar_progress);
			progressLayout = (RelativeLayout)findViewById(R.id.layout_main_progress);
			// The overlay stays hidden until the first ReceiveFilesReceiver progress callback
			// shows it.
			progressLayout.setVisibility(View.GONE);
			progressLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the task id set in onProgress. It is null before any progress
					// arrives, and showCancelDialog then uses task id 0.
					showCancelDialog(progressLayout.getTag());
				}
			});
			// Registers this activity as the Listener that receives onSuccess and onProgress.
			// onStart repeats both calls.
			TaskBroadcasts.Registry.registerReceiver(this, this);
			TaskBroadcasts.register(this);

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	        transaction.replace(R.id.fragment, new MainFragment());
	        transaction.addToBackStack(null);
	        transaction.commit();
		}
		catch (Throwable throwable) {
			RenbezoUtils.showError(this, throwable);
			this.finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		TaskBroadcasts.Registry.registerReceiver(this, this);
		TaskBroadcasts.register(this);
		
		Intent intent = this.getIntent();
		Uri uri = intent.getData();
		ClipData clipData = intent.getClipData();
		String action = intent.getAction();
		
		// A share is handled only when it carries ClipData; a SEND with no clip falls through to
		// the VIEW check.
		if((Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) && clipData != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	        transaction.replace(R.id.fragment, new SendFragment(clipData));
	        transaction.addToBackStack(null);
	        transaction.commit();
	        // remove clipData from intent to avoid reuse
	        intent.setClipData(null);
		}
		else if(Intent.ACTION_VIEW.equals(action) && uri != null) {
			Fragment fragment = new ReceiveFragment();
			Bundle args = new Bundle();
			// Passes the link's "code" query parameter to the fragment; it is null when the link
			// has none.
			args.putString("code", uri.getQueryParameter("code"));
			fragment.setArguments(args);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	        transaction.replace(R.id.fragment, fragment);
	        transaction.addToBackStack(null);
	        transaction.commit();
	        // remove uri from intent to avoid reuse
	        intent.setData(null);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshStatus();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Closes this screen when it returns to the foreground with no stored username, for
		// example after the login screen was left without logging in.
		if(!Prefs.hasUsername(this))
			this.finish();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		// Starts AudpService with EXTRA_ACTION 3, then unregisters the listener before the
		// activity is torn down.
		this.startService(new Intent(this, AudpService.class).putExtra("com.renbezo.AudpActivity.EXTRA_ACTION", 3));
		TaskBroadcasts.Registry.unregisterReceiver(this);
		super.onDestroy();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	private Menu optionsMenu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so updateMenuIcon can reach the status item. Until the menu exists, status updates
		// change only the title.
		optionsMenu = menu;
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			// Gaining focus asks the service for the connection status (a ToggleReceiver). The
			// Registry listener from onCreate/onStart is left in place.
			TaskBroadcasts.requestToggle(this);
		}
	}

	private RelativeLayout progressLayout;
	private ProgressBar progressBar;
	private TextView statusText;

	/**
	 * Caches the status so refreshStatus can apply it again on resume. Errors are shown instead of
	 * thrown, because this runs from broadcast callbacks.
	 */
	private void applyStatus(ToggleReceiver status) {
		try {
			this.status = status;
			updateActionBarTitle(status);
			updateMenuIcon(status);
		}
		catch (Throwable throwable) {
			RenbezoUtils.showError(this, throwable);
		}
	}

	private void showCancelDialog(Object tag) {
		try {
			// A null tag gives task id 0. This happens when the menu's progress view is clicked or
			// when no progress has arrived yet.
			int taskId = tag == null ? 0 : (Integer)tag;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Cancel?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					new CancelReceiver(taskId).start(AudpActivity.this);
				}
			});
			builder.setNegativeButton("No", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
		catch (Throwable throwable) {
			RenbezoUtils.showError(this, throwable);
		}
	}

	private ToggleReceiver status;

	private void updateMenuIcon(ToggleReceiver status) {
		if(optionsMenu == null)
			return;
		MenuItem statusItem = optionsMenu.findItem(R.id.menuItemStatus);
		if(statusItem == null)
			return;
		// A null status counts as connected and enabled, so the item shows a green dot.
		boolean connected = status != null ? status.connected : true;
		boolean active = status != null ? status.enabled : true;
		// active: plain status dot; otherwise a clickable progress view in the menu item
		if(active) {
			progressLayout.setVisibility(View.GONE);
			MenuItemCompat.setActionView(statusItem, null);
			statusItem.setIcon(connected ? R.drawable.dot_green : R.drawable.dot_red);
		}
		else if(MenuItemCompat.getActionView(statusItem) == null) {
			MenuItemCompat.setActionView(statusItem, R.layout.progress_icon);
			MenuItemCompat.getActionView(statusItem).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCancelDialog(null);
				}
			});
		}
	}

	private void updateActionBarTitle(ToggleReceiver status) {
		// The title is always the stored username, whatever the status.
		getActionBarCompat().setTitle(Prefs.getUsername(this));
	}

	private ActionBar getActionBarCompat() {
		return getSupportActionBar();
	}

	@Override
	public void onSuccess(int taskId, Executable task, String result) {
		RenbezoUtils.logger.info("onBroadcastDone " + task);
		if(task == null)
			return;
		if(task instanceof ToggleReceiver)
			applyStatus((ToggleReceiver)task);
		else if(task instanceof ErrorReceiver)
			Toast.makeText(this, ((ErrorReceiver)task).message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onProgress(int taskId, Executable task, String result, long bytesSent, long totalBytes) {
		RenbezoUtils.logger.info("onBroadcastProgress " + task);
		if(task == null)
			return;
		if(task instanceof ReceiveFilesReceiver) {
			progressLayout.setVisibility(View.VISIBLE);
			progressLayout.setTag(taskId);
			// When totalBytes is zero or negative the bar switches to indeterminate, because no
			// ratio can be shown.
			if(totalBytes > 0) {
				if(totalBytes <= Integer.MAX_VALUE) {
					progressBar.setMax((int)totalBytes);
					progressBar.setProgress((int)bytesSent);
				}
				else {
					// scale both values down so the maximum fits into an int
					long divider = totalBytes / Integer.MAX_VALUE + 1;
					progressBar.setMax((int)(totalBytes / divider));
					progressBar.setProgress((int)(bytesSent / divider));
				}
				progressBar.setIndeterminate(false);
			}
			else
				progressBar.setIndeterminate(true);
			// The result string from the broadcast is used as the progress caption.
			statusText.setText(result);
		}
	}

	@Override
	public void onError(int taskId, Executable task, String result) {
	}

	/**
	 * Reapplies the cached status at once, which is null on the first resume and so shows the
	 * defaults. It then asks the service for a fresh ToggleReceiver through the focus handler.
	 */
	protected void refreshStatus() {
		applyStatus(status);
		onWindowFocusChanged(true);
	}
	
	/**
	 * Menu refresh only registers with TaskBroadcasts again; any failure is shown as an error.
	 */
	private void refresh() {
		try {
			TaskBroadcasts.register(this);
		}
		catch (Throwable throwable) {
			RenbezoUtils.showError(this, throwable);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			switch(item.getItemId()) {
			case R.id.menuItemRefresh:
				refresh();
				return true;
			case R.id.menuItemSettings:
				startActivity(new Intent(this, AudpPrefsActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		}
		catch (Throwable throwable) {
			RenbezoUtils.showError(this, throwable);
			// Returns true after an error so the item counts as handled and is not passed to the
			// superclass.
			return true;
		}
	}

}
