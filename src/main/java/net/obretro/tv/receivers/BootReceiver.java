/*
 * Schedules the recommendation refresh after the device boots. When the boot broadcast arrives, an
 * inexact repeating wakeup alarm is registered that starts RecommendationService about five
 * seconds after boot and then roughly every half hour.
 */
package net.obretro.tv.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.obretro.tv.recommendation.RecommendationService;
import net.obretro.utils.Ln;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();
    private static final long  INITIAL_DELAY   = 5 * 1000L; //5 sec

    @Override
    public void onReceive(Context context, Intent intent) {
        Ln.d(TAG, "Initiated");
        // Only a boot-completed action schedules the alarm. Any other action reaching this
        // receiver is logged and ignored.
        if (intent.getAction().endsWith(Intent.ACTION_BOOT_COMPLETED)) {
            scheduleRecommendationUpdate(context);
        }
    }

    private void scheduleRecommendationUpdate(Context context) {
        Ln.d(TAG, "Scheduling recommendations update");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent recommendationIntent = new Intent(context, RecommendationService.class);
        PendingIntent alarmIntent = PendingIntent.getService(context, 0, recommendationIntent, 0);
        // The ELAPSED_REALTIME_WAKEUP clock counts from boot, so a trigger time of 5000 ms means
        // about five seconds after boot. The inexact form lets the system shift or batch each run.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, INITIAL_DELAY,
                AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
    }
}
