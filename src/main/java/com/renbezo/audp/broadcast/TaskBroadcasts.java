/*
 * Carries task requests from the app to AudpService and task reports back. Registry.send
 * serializes a payload with Gson and starts the service, where Broadcaster.dispatch rebuilds it,
 * runs handle, and keeps it by id until handle returns true or a done report goes out.
 * broadcastProgress and broadcastConfig send permission-guarded ACTION_MAIN broadcasts, which
 * Registry's receiver decodes and passes to the per-request Callback and the single Listener.
 */
package com.renbezo.audp.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renbezo.audp.RenbezoUtils;
import com.renbezo.audp.AudpService;
import com.renbezo.audp.tasks.AudpTask;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

public class TaskBroadcasts {
	/** The app's own signature permission: task broadcasts reach and come from this app alone. */
	public static final String PERMISSION = "com.renbezo.audp.permission.TASK_BROADCAST";

	public static void register(Context context) {
		new StatusReceiver().start(context);
	}

	public interface Executable {
		/**
		 * Returns true when the request is finished, letting dispatch drop it; false keeps it so
		 * later progress broadcasts can carry it.
		 */
		boolean handle(Context c, final Intent in, Controller ctx, final int id);
	}

	/**
	 * Returns null when either extra is missing. The class is loaded without initialization and
	 * must implement Executable, or ClassNotFoundException is thrown, so the JSON is only ever
	 * decoded into Executable types.
	 */
	private static Executable restoreExecutable(String type, String service) throws ClassNotFoundException {
		Executable payload = null;
		if (type != null && service != null) {
			Class<?> cls = Class.forName(type, false, TaskBroadcasts.class.getClassLoader());
			if (!Executable.class.isAssignableFrom(cls)) {
				throw new ClassNotFoundException(type);
			}
			payload = new Gson().fromJson(service, cls.asSubclass(Executable.class));
		}
		return payload;
	}

	public static void requestToggle(Context context) {
		new ToggleReceiver().start(context);
	}

	public interface Controller {
		public boolean newTask(int taskId, boolean background, final String taskName, final AudpTask task);
		public boolean cancelTask(int taskId);
		public boolean isConnected();
		public boolean isActive();
	}

	public abstract static class TaskReceiver implements Executable {
		public TaskReceiver() {
			super();
		}

		public int start(final Context context) {
			return start(context, null);
		}

		/**
		 * A given intent is merged into the service intent with flags as Intent.fillIn defines
		 * them.
		 */
		public int start(Context context, Intent intent, int flags, Callback callback) {
			return Registry.send(context, this, intent, flags, callback);
		}

		public int start(final Context context, Callback callback) {
			return start(context, null, 0, callback);
		}
	}

	/**
	 * onSuccess or onError is called once and ends the request; onProgress may come many times
	 * before that.
	 */
	public abstract static class Callback {
		public abstract void onSuccess(String extra);

		public void onProgress(String taskName, long count, long max) {
		}

		public abstract void onError(String message);
	}

	public interface Listener {
		void onSuccess(int taskId, Executable payload, final String extra);
		void onProgress(int taskId, Executable payload, final String taskName, long count, long max);
		void onError(int taskId, Executable payload, final String errorMessage);
	}

	public static class Registry {
		/**
		 * Ids start at 101 and only grow, so id 0, used for config broadcasts, never has a
		 * callback.
		 */
		private static AtomicInteger nextId = new AtomicInteger(100);
		private static Map<Integer, Callback> callbacks = new ConcurrentHashMap<Integer, Callback>();
		private static Listener listener;

		/**
		 * Returns the id the service will report under; the callback is stored before startService
		 * so an early report can find it.
		 */
		protected static <T extends Executable> int send(Context context, T payload, final Intent intent, final int flags, Callback callback) {

			int id = nextId.incrementAndGet();
			if (callback != null) {
				callbacks.put(id, callback);
			}

			final Intent in = new Intent(context, AudpService.class)
					.putExtra("com.renbezo.audp.services.Services.EXTRA_TYPE", payload.getClass().getName())
					.putExtra("com.renbezo.audp.services.Services.EXTRA_ID", id)
					.putExtra("com.renbezo.audp.services.Services.EXTRA_SERVICE", new Gson().toJson(payload));

			if (intent != null) {
				in.fillIn(intent, flags);
			}

			context.startService(in);

			return id;
		}

		private static BroadcastReceiver receiver;
	
		/**
		 * Errors from unregistering, such as a receiver never registered, are ignored; clearing
		 * listener lets registerReceiver work again.
		 */
		public static void unregisterReceiver(Context context) {
			try {
				context.unregisterReceiver(receiver);
			}
			catch (Throwable t) {
			}

			receiver = null;
			listener = null;
		}

		/**
		 * A null or success report is final: the callback is removed and gets onError if
		 * errorMessage is set, otherwise onSuccess. Any other report is progress and leaves the
		 * callback in place for the next one.
		 */
		protected static void deliver(Context context, int taskId, TaskBroadcasts.Executable payload, Progress progress) {
			if (progress == null || progress.success) {
				final Callback cb = callbacks.remove(taskId);
				if (progress != null && progress.errorMessage != null) {
					if (cb != null) {
						cb.onError(progress.errorMessage);
					}
					if (listener != null) {
						listener.onError(taskId, payload, progress.errorMessage);
					}
				}
				else {
					if (cb != null) {
						cb.onSuccess(progress.extra);
					}
					if (listener != null) {
						listener.onSuccess(taskId, payload, progress == null ? null : progress.extra);
					}
				}
			}
			else {
				final Callback cb = callbacks.get(taskId);
				if (cb != null) {
					cb.onProgress(progress.taskName, progress.progress, progress.max);
				}
				if (listener != null) {
					listener.onProgress(taskId, payload, progress.taskName, progress.progress, progress.max);
				}
			}
		}

		public static void registerReceiver(Context context, Listener l) {
			// Only one receiver at a time; later calls are ignored until unregisterReceiver.
			if (listener != null) {
				return;
			}
			listener = l;
	
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, final Intent intent) {
					int taskId = intent.getIntExtra("com.renbezo.audp.services.Services.EXTRA_ID", 0);
					Progress progress = null;
					String type = intent.getStringExtra("com.renbezo.audp.services.Services.EXTRA_TYPE");
					String service = intent.getStringExtra("com.renbezo.audp.services.Services.EXTRA_SERVICE");
					String os = intent.getStringExtra("com.renbezo.audp.services.Services.EXTRA_PROGRESS");

					try {
						TaskBroadcasts.Executable payload = restoreExecutable(type, service);
						progress = os == null ? null : new Gson().fromJson(os, Progress.class);
						Registry.deliver(context, taskId, payload, progress);
					}
					catch (Throwable t) {
						// Decode or delivery failures are shown to the user instead of escaping
						// onReceive.
						RenbezoUtils.showError(context, t);
					}
				}
			};
	
			// Only broadcasts sent by holders of PERMISSION arrive here.
			context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_MAIN), PERMISSION, null);
		}
	}

	/**
	 * JSON body of a report; success means the task is done, whether or not errorMessage is set.
	 */
	public static class Progress {
		public final String taskName;
		public final boolean success;
		public final String errorMessage;
		public final long progress;
		public final long max;
		public final String extra;

		public Progress(boolean success, String errorMessage, String taskName, long progress, long max, String extra) {
			this.success = success;
			this.errorMessage = errorMessage;
			this.taskName = taskName;
			this.progress = progress;
			this.max = max;
			this.extra = extra;
		}
	}

	public static class Broadcaster {
		/**
		 * Payloads that dispatch has not yet finished, by id; broadcastProgress reads them back to
		 * attach to each report.
		 */
		private static Map<Integer, Executable> tasks = new ConcurrentHashMap<Integer, Executable>();

		public static void broadcastProgress(Context context, int id, boolean background,
				String taskType, String taskName, long progress, long max, boolean done, Throwable ex, String sdKey) {

			// A done report also forgets the payload; when none is stored, type and service go out
			// null and the receiver gets a null payload.
			Executable task = done ? tasks.remove(id) : tasks.get(id);

			if (task == null) {
				RenbezoUtils.logger.info("executable null");
			}

			Intent intent;
			Progress report = new Progress(done, ex == null ? null : ex.getMessage(), 
					taskName, progress, max, sdKey);

			intent = new Intent(Intent.ACTION_MAIN)
					.putExtra("com.renbezo.audp.services.Services.EXTRA_ID", id)
					.putExtra("com.renbezo.audp.services.Services.EXTRA_TYPE", task == null ? null : task.getClass().getName())
					.putExtra("com.renbezo.audp.services.Services.EXTRA_SERVICE", task == null ? null : new Gson().toJson(task))
					.putExtra("com.renbezo.audp.services.Services.EXTRA_PROGRESS", new Gson().toJson(report));

			context.sendBroadcast(intent, PERMISSION);
		}

		public static void dispatch(Context context, Controller controller, Intent intent) {
			String type = intent.getStringExtra("com.renbezo.audp.services.Services.EXTRA_TYPE");
			int id = intent.getIntExtra("com.renbezo.audp.services.Services.EXTRA_ID", 0);
			String service = intent.getStringExtra("com.renbezo.audp.services.Services.EXTRA_SERVICE");
			// Without type, service or a nonzero id, the intent is dropped.
			if (type == null || id == 0 || service == null) {
				RenbezoUtils.logger.severe("missing params");
				return;
			}
	
			try {
				Executable payload = restoreExecutable(type, service); 
				if (id != 0) {
					tasks.put(id, payload);
				}
				// The payload is stored before handle so reports sent during handle can find it; a
				// true result removes it at once.
				boolean done = payload.handle(context, intent, controller, id);
				if (id != 0 && done) {
					tasks.remove(id);
				}
			}
			catch (Throwable t) {
				RenbezoUtils.logger.log(Level.SEVERE, "exception", t);
			}
		}

		public static void broadcastConfig(Context context, boolean idle, boolean dataConnected, String lastError) {
			// Config goes out as a ToggleReceiver with id 0 and no progress, so deliver treats it
			// as a final success that reaches only the Listener.
			Executable toggle = new ToggleReceiver(idle, dataConnected, lastError);

			Intent i = new Intent(Intent.ACTION_MAIN)
					.putExtra("com.renbezo.audp.services.Services.EXTRA_ID", 0)
					.putExtra("com.renbezo.audp.services.Services.EXTRA_TYPE", toggle.getClass().getName())
					.putExtra("com.renbezo.audp.services.Services.EXTRA_SERVICE", new Gson().toJson(toggle));

			context.sendBroadcast(i, PERMISSION);
		}
	}
}
