/*
 * Schedules one-shot or repeating broadcasts to KnowledgeDataUpdateReceiver through the system
 * AlarmManager, and cancels them. Each method builds the same explicit Intent with request code 0
 * and no flags, so each gets a matching PendingIntent; scheduling again replaces the earlier
 * alarm, and cancelUpdateBroadcast removes whichever one is set.
 */
package com.valdelio.ebooksystem_politics.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.valdelio.ebooksystem_politics.data.knowledge.KnowledgeDataUpdateReceiver;

public class AlarmManagerUtil {
    private static final String TAG = "AlarmManagerUtil";

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     *
     * 一次性
     *
     * @param context
     * @param intervalInMs
     */
    public static void sendUpdateBroadcast(Context context, int intervalInMs) {
        Log.d(TAG, "[sendUpdateBroadcast()] intervalInMs: " + intervalInMs);

        AlarmManager am = getAlarmManager(context);

        Intent intent = new Intent(context, KnowledgeDataUpdateReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // RTC uses wall-clock time and does not wake the device: with intervalInMs 5000 it fires
        // about five seconds from now, or later if the device is asleep then.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + intervalInMs,
                pendingIntent);
    }

    /**
     *
     * 重复的
     *
     * @param context
     * @param intervalInMs
     */
    public static void sendUpdateBroadcastRepeat(Context context, int intervalInMs) {
        Log.d(TAG, "[sendUpdateBroadcastRepeat()] intervalInMs: " + intervalInMs);

        Intent intent = new Intent(context, KnowledgeDataUpdateReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The start is the current time since boot, so the first broadcast is due at once and then
        // repeats every intervalInMs.
        long firstime = SystemClock.elapsedRealtime();

        AlarmManager am = getAlarmManager(context);
        // 以 intervalInMs 为一个周期，不停的发送广播

        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,
                intervalInMs, pendingIntent);
    }

    public static void cancelUpdateBroadcast(Context context) {
        AlarmManager am = getAlarmManager(context);

        Intent intent = new Intent(context, KnowledgeDataUpdateReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // This matches the alarm by its equal intent and request code, so the PendingIntent built
        // here does not need to be the same object that was scheduled.
        am.cancel(pendingIntent);
    }
}
