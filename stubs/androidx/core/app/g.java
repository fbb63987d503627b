// Stand-in for NotificationCompat (outside code): its builder hands on to Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class g {
	public static class c_2 {
		private final Notification.Builder builder;

		public c_2(Context context, String channelId) {
			builder = new Notification.Builder(context, channelId);
		}

		/** Small icon. */
		public c_2 b(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** Ticker. */
		public c_2 c(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		/** When. */
		public c_2 a(long when) {
			builder.setWhen(when);
			return this;
		}

		/** Title. */
		public c_2 b(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** Text. */
		public c_2 a(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** Content intent. */
		public c_2 a(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Notification a() {
			return builder.build();
		}
	}
}
