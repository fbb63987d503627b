/*
 * On any received broadcast, replaces the repeating alarm that starts AudpService with
 * EXTRA_ACTION 4, scheduling it every 20 minutes.
 */
package com.renbezo.audp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.logging.Logger;

public class AudpReceiver extends BroadcastReceiver {

	static {
		Logger logger = RenbezoUtils.logger;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, AudpService.class).putExtra("com.renbezo.AudpActivity.EXTRA_ACTION", 4), PendingIntent.FLAG_UPDATE_CURRENT);
		// Cancelling first means repeated broadcasts leave a single alarm. Request code 0 with the
		// same intent matches the earlier PendingIntent.
		am.cancel(pendingIntent);
		// 20 * 60 * 1000 = 1,200,000 ms, so the first run is about 20 minutes from now and then
		// repeats inexactly, waking the device.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 20 * 60 * 1000, 20 * 60 * 1000, pendingIntent);
	}

}
