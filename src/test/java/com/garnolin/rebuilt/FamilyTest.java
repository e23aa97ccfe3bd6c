/*
 * Tests family members and daily reminders: adding and choosing members whose points stay
 * separate, a switch that schedules and cancels one repeating alarm, and ReminderReceiver. At boot
 * the receiver schedules only when the reminders preference is on, and on its own intent it posts
 * notification 42. Alarms are read from Robolectric's shadow AlarmManager on the application
 * context, the same context the receiver is given.
 */
package com.garnolin.rebuilt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    final Context context = RuntimeEnvironment.getApplication();
    MainActivity app = App.launch();

    boolean shows(String prefix) { return App.find(app.getWindow().getDecorView(), prefix) != null; }

    /**
     * Returns the alarms recorded by the shadow of the application's AlarmManager; the list is
     * empty once the alarm is cancelled.
     */
    List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * An empty name is refused with a prompt. The name field is the first child of the form
     * holding the "Parent" control. After the new member is chosen and learns one ayah worth 10
     * points, the home page greets them and the list shows 10 for them while "me" stays at 0.
     */
    @Test public void membersAreAddedChosenAndEachKeepsTheirOwnPoints() {
        app.show(4);
        App.click(app, "Add member");
        assertTrue(shows("Enter a name."));
        LinearLayout form = (LinearLayout) App.find(app.getWindow().getDecorView(), "Parent").getParent();
        ((EditText) form.getChildAt(0)).setText("Aisha");
        App.click(app, "Add member");
        App.click(app, "Aisha");
        assertTrue(shows("✓ Aisha · 0 points"));
        // The lesson 112:1-4 is added while the new member is active, so the Learn click credits
        // them.
        app.family.addLesson(112, 1, 4);
        app.show(2);
        App.click(app, "Learn");
        app.show(0);
        assertTrue(shows("Assalamu alaikum, Aisha"));
        assertTrue(shows("Today's points: 10"));
        assertTrue(shows("Ayahs memorised: 1"));
        app.show(4);
        assertTrue(shows("✓ Aisha · 10 points · 10 today"));
        assertTrue(shows("me · parent · 0 points · 0 today"));
        assertTrue(((TextView) App.find(app.getWindow().getDecorView(), "20")).getText().toString().endsWith("Memorized 112:1"));
    }

    /**
     * Switching on saves reminders=true and schedules exactly one alarm that repeats daily, first
     * firing at 8 o'clock local time and not in the past. Switching off leaves no alarm.
     */
    @Test public void reminderSwitchSchedulesOneDailyAlarmNearEightAndCancelsIt() {
        Switch reminder = App.find(app.getWindow().getDecorView(), "Daily reminder");
        reminder.performClick();
        assertTrue(app.prefs.getBoolean("reminders", false));
        assertEquals(1, alarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().get(0).interval);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().get(0).triggerAtTime);
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        // The first trigger must lie after now, so an 8 o'clock that has already passed today
        // cannot be the one scheduled.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        reminder.performClick();
        assertEquals(0, alarms().size());
    }

    @Test public void bootSchedulesAgainAndTheAlarmPostsTheNoticeThatOpensTheApp() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The manifest must route BOOT_COMPLETED to ReminderReceiver as the first matching
        // receiver.
        assertEquals(ReminderReceiver.class.getName(), context.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        new ReminderReceiver().onReceive(context, boot);
        assertEquals(0, alarms().size());
        // With this flag false, the boot above scheduled nothing; once it is set, the same boot
        // intent schedules one alarm.
        app.prefs.edit().putBoolean("reminders", true).apply();
        new ReminderReceiver().onReceive(context, boot);
        assertEquals(1, alarms().size());
        // An explicit intent to the receiver stands for the alarm firing, which posts the notice
        // whose tap opens MainActivity.
        new ReminderReceiver().onReceive(context, new Intent(context, ReminderReceiver.class));
        Notification notice = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
