/*
 * Schedules a daily alarm near 08:00 that broadcasts back to this receiver, which then posts a
 * notification that opens MainActivity. The same receiver also handles the boot broadcast and
 * re-arms the alarm from the saved "reminders" setting, so schedule() is the one place that
 * cancels and sets the alarm.
 */
package com.garnolin.rebuilt;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/** Boot-safe daily notification; it opens the app rather than starting work here. */
public final class ReminderReceiver extends BroadcastReceiver {
    /**
     * Cancels before setting because the PendingIntent matches on request code 42 and the same
     * intent, so each call replaces the alarm rather than adding another; on=false leaves it
     * cancelled.
     */
    public static void schedule(Context context, boolean on) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getBroadcast(context, 42,
                new Intent(context, ReminderReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarms.cancel(pending);
        if (!on) return;
        Calendar trigger = Calendar.getInstance();
        trigger.set(Calendar.HOUR_OF_DAY, 8);
        trigger.set(Calendar.MINUTE, 0);
        trigger.set(Calendar.SECOND, 0);
        // A past trigger moves to tomorrow: called at 09:30, 08:00 today has passed, so the first
        // alarm is 08:00 tomorrow; called at 07:00, it fires today.
        if (trigger.getTimeInMillis() <= System.currentTimeMillis()) trigger.add(Calendar.DAY_OF_YEAR, 1);
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Alarms are cleared by a reboot, so boot re-arms them; the setting defaults to off.
            schedule(context, context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("reminders", false));
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists is allowed, so this runs on every alarm
        // before notify.
        manager.createNotificationChannel(new NotificationChannel("reminders", "Daily review", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent open = PendingIntent.getActivity(context, 42, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notice = new Notification.Builder(context, "reminders")
                .setSmallIcon(R.drawable.ic_book)
                .setContentTitle("A moment with the Quran")
                .setContentText("Your daily adhkar and review are waiting.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        // The fixed id 42 replaces an earlier notice that is still shown.
        manager.notify(42, notice);
    }
}
