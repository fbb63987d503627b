/*
 * Runs as a started background service that owns a TaskManager connection to the app server and
 * reports task progress to the rest of the app. onCreate builds and starts the TaskManager from
 * stored preferences, and a broadcast receiver then keeps it updated with network state and login
 * changes. Start intents either refresh the connection state and check for a newer version, or go
 * to TaskBroadcasts.Broadcaster.dispatch, which calls back into the Controller methods here.
 * Progress arrives through log, which rebroadcasts it, holds a partial wake lock while a task is
 * unfinished and posts a completion notification for persistent tasks.
 */
package com.renbezo.audp;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.renbezo.audp.broadcast.TaskBroadcasts;
import com.renbezo.audp.helpers.AudpEnvironment;
import com.renbezo.audp.tasks.AudpTask;
import net.ellazo.client.LogClient;
import net.ellazo.client.VersionClient;
import app.hashing.HashAndNetUtil;

import java.io.File;
import java.util.logging.Logger;

public class AudpService extends Service implements AudpEnvironment, TaskBroadcasts.Controller {
	private Logger logger;
	/**
	 * The monitor is the class object, so the static lock helpers share it with any other code
	 * that synchronizes on AudpService.class.
	 */
	private static final Object lock = AudpService.class;
	/**
	 * Static, so releaseLocks and acquireWakeLock work without a service instance; in this class
	 * both locks are read and changed only while holding lock.
	 */
	private static WifiManager.WifiLock wifiLock;
	private static PowerManager.WakeLock wakeLock;
	private NotificationManager notificationManager;
	/**
	 * Created in onCreate; the receiver and every Controller method dereference it, so none of
	 * them may run before onCreate.
	 */
	private TaskManager serverConnection;

	/**
	 * The filter also includes the supplicant connection action, which matches no branch here and
	 * so has no effect.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// Each connectivity broadcast re-checks the network itself instead of reading the
				// intent's extras.
				serverConnection.setDataConnected(RenbezoUtils.isNetworkConnected(AudpService.this));
			} else if ("com.renbezo.audp.LoginActivity.LOGIN_CHANGED".equals(action)) {
				// Falls back to 0 when the extra is absent, as in the broadcast FcmService sends
				// after a token change.
				long challenge = intent.getLongExtra("com.renbezo.audp.LoginActivity.EXTRA_CHALLENGE", 0);
				// Re-reads all stored values, because LoginActivity and FcmService write
				// preferences before sending this broadcast.
				serverConnection.setContext(Prefs.getPrefString(AudpService.this, R.string.prefs_uuid),
						Prefs.getPrefString(AudpService.this, R.string.prefs_reg_id),
						Prefs.getPrefString(AudpService.this, R.string.prefs_username),
						Prefs.getPrefString(AudpService.this, R.string.prefs_password),
						getAndroidId(),
						challenge);
			} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				// power changes are received but not acted on
			} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			}
		}
	};

	/**
	 * The ANDROID_ID secure setting is passed into setContext as the device identifier.
	 */
	private String getAndroidId() {
		return Settings.Secure.getString(AudpService.this.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public AudpService() {
		// Only the shared logger is set here; anything that needs a Context waits for onCreate.
		logger = RenbezoUtils.logger;
		logger.entering("AudpService", "constructor");
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through start intents.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// AudpReceiver is invoked directly with a null intent, so its onReceive has to tolerate a
		// missing intent.
		new AudpReceiver().onReceive(this, null);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction("com.renbezo.audp.LoginActivity.LOGIN_CHANGED");
		// Receiver callbacks run on the main thread, so none can reach the still-null
		// serverConnection before onCreate returns.
		registerReceiver(receiver, filter);

		serverConnection = new TaskManager(getString(R.string.app_server),
				Integer.valueOf(getString(R.string.app_server_udp_port)), this, logger);
		// The initial context passes a null challenge, whereas the login-changed broadcast passes
		// a long value.
		serverConnection.setContext(Prefs.getPrefString(AudpService.this, R.string.prefs_uuid),
				Prefs.getPrefString(AudpService.this, R.string.prefs_reg_id),
				Prefs.getPrefString(AudpService.this, R.string.prefs_username),
				Prefs.getPrefString(AudpService.this, R.string.prefs_password),
				getAndroidId(), null);
		// The manager is started first and only then told the current network state; later changes
		// come through the receiver.
		serverConnection.start();
		serverConnection.setDataConnected(RenbezoUtils.isNetworkConnected(this));
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// From Android 8 a notification needs an existing channel; both notification paths in this
		// class post to the "default" id created here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("default", "renbezo", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("Renbezo notifications");
			notificationManager.createNotificationChannel(channel);
		}
	}
	@Override
	public void onDestroy() {
		logger.entering("AudpService", "onDestroy");
		// Shutdown runs on an AsyncTask thread, so onDestroy returns without waiting for it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				serverConnection.shutdown();
				return null;
			}
		}.execute();
		// Unregister failures are swallowed, for example IllegalArgumentException when the
		// receiver is not registered.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.entering("AudpService", "onStartCommand");
		super.onStartCommand(intent, flags, startId);

		// A sticky restart can deliver a null intent; it then yields action 0 and reaches the
		// default branch, which dispatches nothing.
		int action = intent != null ? intent.getIntExtra("com.renbezo.AudpActivity.EXTRA_ACTION", 0) : 0;
		// actions 4 and 5 refresh the data connection state, 4 also checks for a new version
		switch (action) {
		// Action 3 is accepted and ignored.
		case 3:
			break;
		case 4:
			isActive();
			checkForUpdate();
			break;
		case 5:
			isActive();
			break;
		// Any other action, including 0 when the extra is missing, is dispatched with this service
		// acting as both Context and Controller.
		default:
			if (intent != null) {
				TaskBroadcasts.Broadcaster.dispatch(this, this, intent);
			}
			break;
		}

		// START_STICKY asks the system to recreate the service after it is killed, which is where
		// the null intent handled above comes from.
		return START_STICKY;
	}
	@Override
	public Context getContext() {
		return this;
	}
	/**
	 * Tasks named "Thumb" get no notification. A File result with no error becomes a tappable
	 * notification and a DownloadManager entry, for example title "Send completed. Click to open"
	 * for task "Send".
	 */
	private void showNotification(int id, String task, String fileNames, long fileSize, Object success, Throwable error) {
		if ("Thumb".equals(task)) {
			return;
		}
		RenbezoUtils.logger.info(String.format("%s %s %s %S", task, fileNames, fileSize, success));
		String title = task + " completed";

		PendingIntent contentIntent;
		if (success instanceof File && error == null) {
			File file = (File) success;
			// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so a
			// tap opens the newest file.
			contentIntent = PendingIntent.getActivity(this, 0, createOpenFileIntent(file.getAbsolutePath()), PendingIntent.FLAG_CANCEL_CURRENT);
			title += ". Click to open";
			DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			// The file name serves as both title and description; the first true marks it
			// media-scannable, the last asks DownloadManager to show its own notification.
			dm.addCompletedDownload(file.getName(), file.getName(), true, RenbezoUtils.getMimeType(file), file.getAbsolutePath(),
					file.length(),
					true);
		} else {
			// Without a file there is nothing to open, so an empty Intent is used as the content
			// intent.
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");

		builder.setSmallIcon(R.drawable.notification);
		builder.setTicker(task);
		builder.setWhen(System.currentTimeMillis());
		builder.setContentTitle(title);
		builder.setContentText(fileNames);
		builder.setContentIntent(contentIntent);
		Notification notification = builder.build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// A fixed id means each completion replaces the previous completion notification; id 1 is
		// removed afterwards.
		notificationManager.notify(2, notification);
		notificationManager.cancel(1);

		new LogClient().sendLog("user", Prefs.getPrefString(this, R.string.prefs_username),
				"task", title,
				"size", fileSize,
				"error", fileNames);
	}
	private Intent createOpenFileIntent(String path) {
		File file = new File(path);
		// The authority is the package name plus ".provider" and has to match a FileProvider
		// declared for the app.
		Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// The MIME type comes from the path's extension and can be null when the extension is
		// unknown.
		String extension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath()));
		intent.setDataAndType(fileUri, extension);
		// The read grant lets the viewing app open the content URI without storage permission.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		return intent;
	}
	/**
	 * The timestamp is written before the request, so a failed check also waits a full day.
	 * Example: last check at 1000 ms returns early for any now below 86401000.
	 */
	private void checkForUpdate() {
		long lastCheck = RenbezoUtils.readLong(this, "lastVersionCheckTime");
		long now = System.currentTimeMillis();
		// checks at most once a day
		if (now < lastCheck + 24 * 60 * 60 * 1000L) {
			return;
		}
		RenbezoUtils.writeLong(this, "lastVersionCheckTime", now);
		try {
			// A NameNotFoundException from the package lookup falls into the catch-all below.
			final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
				VersionClient.VersionResult result;
				protected Boolean doInBackground(Void... args) {
					result = new VersionClient().getVersion(Prefs.getPrefString(AudpService.this, R.string.prefs_uuid),
							packageInfo.applicationInfo.packageName);
					return result.isSuccess();
				};
				protected void onPostExecute(Boolean success) {
					// Posts only when the fetch succeeded and compareVersions ranks the installed
					// versionName below the server's version.
					if (success && HashAndNetUtil.compareVersions(packageInfo.versionName, result.version) < 0) {
						Context context = AudpService.this;

						NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");

						builder.setSmallIcon(R.drawable.notification);
						builder.setTicker("RenbeZo new version");
						builder.setWhen(System.currentTimeMillis());
						builder.setContentTitle("RenbeZo new version");
						builder.setContentText("Version available " + result.version);
						builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
						Notification notification = builder.build();

						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						// A separate id keeps this from replacing the task completion
						// notification.
						notificationManager.notify(175, notification);
					}
				}
			};
			task.execute();
		} catch (Throwable e) {
		}
	}
	@Override
	public void log(int id, boolean persistent, String task, String forFilesNamed, long fileSize, long progress, boolean finished, Throwable error, Object result) {
		TaskBroadcasts.Broadcaster.broadcastProgress(this, id, persistent, task, forFilesNamed, fileSize, progress, finished, error, String.valueOf(result));
		if (finished) {
			releaseLocks();
			if (persistent) {
				RenbezoUtils.logger.info("stopForeground");
				showNotification(id, task, forFilesNamed, progress, result, error);
			}
		} else {
			acquireWakeLock(this);
		}
	}
	@Override
	public void notifyStatus(boolean idle, boolean hasNetworkConnection, String extraInfo) {
		if (idle) {
			AudpService.releaseLocks();
		}
		TaskBroadcasts.Broadcaster.broadcastConfig(this, idle, hasNetworkConnection,
				!RenbezoUtils.isNetworkConnected(this) ? "No Data Connection" : extraInfo);
	}
	@Override
	public boolean cancelTask(int taskId) {
		serverConnection.cancel(taskId);
		return true;
	}
	@Override
	public boolean newTask(int taskId, boolean persistent, String targetUser, AudpTask task) {
		serverConnection.newTask(taskId, persistent, targetUser, task);
		return false;
	}
	@Override
	public boolean isConnected() {
		// Answers by broadcasting the current status rather than through the return value, which
		// is always true.
		notifyStatus(serverConnection.isIdle(), serverConnection.isDataConnected(), serverConnection.getError());
		return true;
	}
	@Override
	public boolean isActive() {
		// Re-reads the network state and pushes it into the manager; used by start actions 4 and
		// 5.
		serverConnection.setDataConnected(RenbezoUtils.isNetworkConnected(this));
		return true;
	}
	/**
	 * The null and isHeld checks let this run repeatedly, or before any lock exists, without an
	 * exception.
	 */
	public static void releaseLocks() {
		synchronized (lock) {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}
	/**
	 * The wake lock is created once and acquired without a timeout. Wake locks count references by
	 * default, so the isHeld guard keeps it to one acquire that the single release in releaseLocks
	 * can undo.
	 */
	public static void acquireWakeLock(Context context) {
		synchronized (lock) {
			if (wakeLock == null) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "my_wakelock");
			}
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}

		}
	}
}
