/*
 * Robolectric tests that run AlarmReceiver through real broadcasts. Alarms are armed with
 * AlarmScheduler, then their saved PendingIntents are sent and the main looper is idled so
 * onReceive runs. The tests check the posted notification and the fired_ stamps in both preference
 * stores. They also check that blocked or unknown ids leave no trace, and that boot and watchdog
 * broadcasts rebuild the armed set from EV_CACHE.
 */
package com.pelmevex.recordatorios;

import static com.pelmevex.recordatorios.AlarmSchedulerTest.HOUR;
import static com.pelmevex.recordatorios.AlarmSchedulerTest.armed;
import static com.pelmevex.recordatorios.AlarmSchedulerTest.iso;
import static com.pelmevex.recordatorios.AlarmSchedulerTest.item;
import static com.pelmevex.recordatorios.AlarmSchedulerTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = RecApi.prefs(ctx);
    final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Sends the armed alarm whose rid (or action) is key, as AlarmManager does when it is due. */
    void fire(String key) throws Exception {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Matching on either the rid extra or the action lets one helper fire both reminder
            // alarms and the watchdog, and every armed alarm that matches is sent.
            if (key.equals(i.getStringExtra("rid")) || key.equals(i.getAction())) a.operation.send();
        }
        // onReceive runs only after the main looper drains the queued broadcast, so assertions
        // must come after this call.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firedAlarmPostsItsNotificationAndRecordsTheFire() throws Exception {
        long now = System.currentTimeMillis();
        AlarmScheduler.scheduleAll(ctx, new JSONArray().put(item("a", "active", iso(now + HOUR)).put("note", "Llevar recibo")));
        fire("a");
        Notification n = shadowOf(nm).getNotification(AlarmScheduler.notifId("a"));
        // The title "T a" comes from the item helper, which puts "T " in front of the id.
        assertEquals("T a", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Llevar recibo", n.extras.getString(Notification.EXTRA_TEXT));
        // The stamp comes from the receiver's own clock, so it cannot be earlier than the now
        // taken before scheduling.
        assertTrue(prefs.getLong("fired_a", 0) >= now);
        assertTrue(ctx.createDeviceProtectedStorageContext().getSharedPreferences("rec_dp", Context.MODE_PRIVATE)
            .getLong("fired_a", 0) >= now);
    }

    @Test
    public void blockedAlarmsPostNothing() throws Exception {
        long now = System.currentTimeMillis();
        AlarmScheduler.scheduleAll(ctx, new JSONArray().put(item("evt_1", "active", iso(now + HOUR))));
        // Marking the event done makes the receiver ignore its fire even though the alarm is still
        // armed.
        AlarmScheduler.markEvDone(ctx, "evt_1");
        fire("evt_1");
        // A fire intent built by hand for an id that was never scheduled must not notify either.
        ctx.sendBroadcast(AlarmScheduler.fireIntent(ctx, "ghost", "Fantasma", "", "none", ""));
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // Adding the two stamps checks in one assertion that neither fire was recorded.
        assertEquals(0, prefs.getLong("fired_ghost", 0) + prefs.getLong("fired_evt_1", 0));
    }

    @Test
    public void bootAndWatchdogRearmFromTheCache() throws Exception {
        long now = System.currentTimeMillis();
        prefs.edit().putString(AlarmScheduler.EV_CACHE,
            new JSONArray().put(item("b", "active", iso(now + HOUR))).toString()).commit();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Boot rearms from the cache and also arms the watchdog, so exactly these two keys appear.
        assertEquals(set("b", Watchdog.ACTION), armed(ctx).keySet());

        prefs.edit().putString(AlarmScheduler.EV_CACHE,
            new JSONArray().put(item("w", "active", iso(now + HOUR))).toString()).commit();
        // The watchdog alarm armed at boot is sent itself. Because the cache was replaced, seeing
        // w instead of b shows that rearmAll reads the cache again.
        fire(Watchdog.ACTION);
        assertEquals(set("w", Watchdog.ACTION), armed(ctx).keySet());
    }
}
