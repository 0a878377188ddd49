/*
 * Reads a reminders JSON file named by the reminders system property and passes it to scheduleAll
 * as the host would. It then prints each armed alarm with its ISO time, delivers every reminder
 * alarm in trigger order, and prints the notifications that result. When the api property is set,
 * it is stored as api_url first, so the acks go to that server.
 */
package com.pelmevex.recordatorios;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/**
 * Example, not part of the plain test run: plays the host's part for a reminders file.
 * mvn -q test -Dtest=RunReminders -Dreminders=FILE [-Dapi=http://localhost:PORT]
 */
@RunWith(RobolectricTestRunner.class)
public class RunReminders {
    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String api = System.getProperty("api");
        if (api != null) RecApi.prefs(ctx).edit().putString(Ack.API_KEY, api).commit();
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("reminders"))), "UTF-8");
        AlarmScheduler.scheduleAll(ctx, new JSONArray(json));

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf(am).getScheduledAlarms());
        // ScheduledAlarm's own ordering sorts by trigger time, so alarms are printed and delivered
        // in the order they would go off.
        Collections.sort(alarms);
        for (ScheduledAlarm a : alarms) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            String what = AlarmReceiver.ACTION_FIRE.equals(i.getAction()) ? i.getStringExtra("rid") : i.getAction();
            System.out.println("armed " + what + " at " + SyncEngine.isoOf(a.triggerAtTime));
        }
        for (ScheduledAlarm a : alarms) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // The watchdog is skipped, because delivering it would rearm everything instead of
            // firing a reminder.
            if (!AlarmReceiver.ACTION_FIRE.equals(i.getAction())) continue;
            System.out.println("due " + SyncEngine.isoOf(a.triggerAtTime) + ": delivering " + i.getStringExtra("rid"));
            a.operation.send();
            // Idling after each send lets onReceive finish before the next alarm is delivered.
            ShadowLooper.idleMainLooper();
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // The pause gives that thread time to finish its POST before the run ends.
        if (api != null) Thread.sleep(1000); // Ack.send posts from its own thread
    }
}
