package com.ellerix.background.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * Wake up timer: a repeating alarm that starts DCoreService, which then logs in again from the
 * stored account info.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Wake up DCoreService");
        context.startService(new Intent(context, DCoreService.class));
    }

    /**
     * Sets (true) or cancels (false) the alarm that reaches this receiver.
     */
    public static void setAlarm(Context context, boolean enable) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            Log.e(TAG, "Cannot get alarm manager");
            return;
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        // The same request code 0 and the same explicit intent give the same PendingIntent on
        // every call. That way cancel() matches the alarm set earlier, and enabling again replaces
        // that alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (enable) {
            // Inexact repeating lets the system batch wakeups. The first fire is fifteen minutes
            // from now in elapsed time, so wall-clock changes don't move it.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }
}
