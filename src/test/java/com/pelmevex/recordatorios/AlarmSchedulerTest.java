/*
 * Robolectric tests for AlarmScheduler, with results read back through ShadowAlarmManager and the
 * preference stores. The static helpers build reminders, ISO strings and id sets, and the other
 * test classes import them. The cases cover what scheduleAll arms, drops and saves, the ack POST,
 * replay from the cache or its mirror, snoozes against server times, event postponement and
 * merging, the capped deleted-id set, and liveness.
 */
package com.pelmevex.recordatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
    static final long HOUR = 3600000L;
    final Context ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = RecApi.prefs(ctx);

    /**
     * Builds the smallest reminder object the scheduler reads, with the title set to "T " plus the
     * id.
     */
    static JSONObject item(String id, String status, String nextAt) throws Exception {
        return new JSONObject().put("id", id).put("title", "T " + id).put("status", status).put("next_at", nextAt);
    }

    static String iso(long ms) { return SyncEngine.isoOf(ms); }

    /**
     * Device-protected preference file holding the mirrored cache, which can be read before the
     * user unlocks the device.
     */
    SharedPreferences dp() {
        return ctx.createDeviceProtectedStorageContext().getSharedPreferences("rec_dp", Context.MODE_PRIVATE);
    }

    /** rid (or the action, for the watchdog) → trigger time of every alarm armed now. */
    static Map<String, Long> armed(Context ctx) {
        // Because the TreeMap is keyed by rid, two alarms for the same rid would collapse into the
        // last one seen.
        Map<String, Long> m = new TreeMap<>();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Reminder alarms carry ACTION_FIRE and a rid extra; any other alarm, such as the
            // watchdog, is keyed by its action string.
            m.put(AlarmReceiver.ACTION_FIRE.equals(i.getAction()) ? i.getStringExtra("rid") : i.getAction(),
                a.triggerAtTime);
        }
        return m;
    }

    static HashSet<String> ids(String json) throws Exception {
        HashSet<String> s = new HashSet<>();
        JSONArray a = new JSONArray(json);
        // Entries may be objects with an id or bare strings, so one helper reads both item lists
        // and id lists.
        for (int i = 0; i < a.length(); i++) s.add(a.optJSONObject(i) != null ? a.getJSONObject(i).getString("id") : a.getString(i));
        return s;
    }

    static HashSet<String> set(String... s) { return new HashSet<>(Arrays.asList(s)); }

    @Test
    public void scheduleAllArmsActiveItemsAndSavesItsState() throws Exception {
        long now = System.currentTimeMillis();
        // This alarm is armed outside scheduleAll and is missing from the expected set below, so
        // scheduleAll cancels it.
        AlarmScheduler.scheduleOne(ctx, "old", "Old", "", "none", "", now + HOUR);
        // gone is then marked as deleted by the server, so its item below is neither armed nor
        // kept.
        AlarmScheduler.addSrvDeleted(ctx, new JSONArray().put("gone"));
        AlarmScheduler.scheduleAll(ctx, new JSONArray()
            .put(item("a", "active", iso(now + HOUR)))
            .put(item("a", "active", iso(now + 2 * HOUR)))       // repeated id: the first one wins
            .put(item("late", "active", iso(now - 30000)))       // up to 1 min late: fires in 5 s
            .put(item("stale", "active", iso(now - 120000)))
            .put(item("evt_past", "active", iso(now - 1000)))
            .put(item("off", "done", iso(now + HOUR)))
            .put(item("bad", "active", "mañana"))
            .put(item("gone", "active", iso(now + HOUR)))
            .put(item("evt_1", "active", "2030-01-15T14:00:00.000Z").put("dur", 90).put("at_local", "2030-01-15T10:00")));

        Map<String, Long> armed = armed(ctx);
        // Only active items that are in the future or at most a minute late get armed. stale is
        // two minutes late, evt_past is a past event with no grace, off is not active, bad has an
        // unparseable date, and gone was deleted.
        assertEquals(set("a", "late", "evt_1", Watchdog.ACTION), armed.keySet());
        // The first a wins, so the one-hour time is armed and the two-hour one is not.
        assertEquals(now + HOUR, (long) armed.get("a"));
        assertTrue(Math.abs(armed.get("late") - (now + 5000)) < 2000);
        // The live snapshot holds every distinct id received except the deleted one, whatever its
        // status or date.
        assertEquals(set("a", "late", "stale", "evt_past", "off", "bad", "evt_1"), ids(prefs.getString(AlarmScheduler.LIVE_KEY, "")));
        // The cache, like its mirror on the next line, holds only the items that were armed.
        assertEquals(set("a", "late", "evt_1"), ids(prefs.getString(AlarmScheduler.EV_CACHE, "")));
        assertEquals(set("a", "late", "evt_1"), ids(dp().getString(AlarmScheduler.EV_CACHE, "")));
        // The stored id list has three entries, the same count as the reminders armed.
        assertEquals(3, new JSONArray(prefs.getString(AlarmScheduler.IDS_KEY, "")).length());
        // 10:00 in Caracas (UTC-4) is 14:00Z, plus 90 minutes.
        assertEquals(SyncEngine.parseIso("2030-01-15T15:30:00Z"), prefs.getLong("evend_evt_1", 0));
        // scheduleAll also rearms the watchdog, which leaves a future time under AT_KEY.
        assertTrue(prefs.getLong(Watchdog.AT_KEY, 0) > now);
    }

    @Test
    public void scheduleAllPostsTheAcksToTheServer() throws Exception {
        CompletableFuture<String> body = new CompletableFuture<>();
        // Port 0 lets the system choose a free loopback port, which is read back below and stored
        // as api_url.
        HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        srv.createContext("/ack", ex -> {
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                body.complete(ex.getRequestMethod() + " " + b.toString("UTF-8"));
            }
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        srv.start();
        try {
            prefs.edit().putString(Ack.API_KEY, "http://127.0.0.1:" + srv.getAddress().getPort()).commit();
            long at = System.currentTimeMillis() + HOUR;
            AlarmScheduler.scheduleAll(ctx, new JSONArray().put(item("a", "active", iso(at))));
            // The ack carries the exact epoch-ms time that was armed. The timed wait is needed
            // because Ack.send posts from its own thread.
            assertEquals("POST [\"a|" + at + "\"]", body.get(10, TimeUnit.SECONDS));
        } finally { srv.stop(0); }
    }

    @Test
    public void rearmAllReplaysTheCacheOrItsMirror() throws Exception {
        long now = System.currentTimeMillis();
        // future is an hour ahead, missed and fired are ten minutes late, and old is three hours
        // late; only fired has a fired_ stamp.
        prefs.edit().putString(AlarmScheduler.EV_CACHE, new JSONArray()
            .put(item("future", "active", iso(now + HOUR)))
            .put(item("missed", "active", iso(now - 600000)))
            .put(item("fired", "active", iso(now - 600000)))
            .put(item("old", "active", iso(now - 3 * HOUR))).toString())
            .putLong("fired_fired", now - 300000).commit();
        AlarmScheduler.rearmAll(ctx);
        // rearmAll still arms missed, ten minutes late, but skips the reminder already stamped as
        // fired and the one three hours old.
        assertEquals(set("future", "missed", Watchdog.ACTION), armed(ctx).keySet());

        // With the normal cache removed, rearmAll falls back to the device-protected mirror.
        prefs.edit().remove(AlarmScheduler.EV_CACHE).commit();
        dp().edit().putString(AlarmScheduler.EV_CACHE,
            new JSONArray().put(item("mirror", "active", iso(now + HOUR))).toString()).commit();
        AlarmScheduler.rearmAll(ctx);
        assertEquals(set("mirror", Watchdog.ACTION), armed(ctx).keySet());
    }

    @Test
    public void scheduleOneAddsAnAlarmThatTheNextScheduleAllCancels() throws Exception {
        long now = System.currentTimeMillis();
        AlarmScheduler.scheduleAll(ctx, new JSONArray().put(item("a", "active", iso(now + HOUR))));
        // scheduleOne arms b and also adds b's notification id to IDS_KEY.
        AlarmScheduler.scheduleOne(ctx, "b", "B", "n", "none", "", now + 2 * HOUR);
        assertEquals(set("a", "b", Watchdog.ACTION), armed(ctx).keySet());
        assertTrue(prefs.getString(AlarmScheduler.IDS_KEY, "").contains(String.valueOf(AlarmScheduler.notifId("b"))));
        // An empty list cancels everything armed before, b included, and leaves only the watchdog.
        AlarmScheduler.scheduleAll(ctx, new JSONArray());
        assertEquals(set(Watchdog.ACTION), armed(ctx).keySet());
    }

    @Test
    public void snoozesAreAppliedDroppedAndTaken() throws Exception {
        long now = System.currentTimeMillis();
        long snz = now + 600000;
        AlarmScheduler.noteSnooze(ctx, "r1", snz, "Pagar");
        // noteSnooze puts the reminder into EV_CACHE at once, without waiting for any scheduleAll.
        assertEquals(set("r1"), ids(prefs.getString(AlarmScheduler.EV_CACHE, "")));
        // The server still has the time that fired: the local snooze wins.
        AlarmScheduler.scheduleAll(ctx, new JSONArray().put(item("r1", "active", iso(now - 20000))));
        // The armed time is the snooze time, not the server's next_at.
        assertEquals(snz, (long) armed(ctx).get("r1"));

        SharedPreferences cap = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        cap.edit().putString("rec_nat_act", new JSONArray()
            .put(new JSONObject().put("rid", "r1").put("act", "snooze"))
            .put(new JSONObject().put("rid", "r1").put("act", "done"))
            .put(new JSONObject().put("rid", "r2").put("act", "snooze")).toString()).commit();
        // With the flag set, r1's alarm is cancelled, r1 is removed from SNZ_KEY and REM_SNZ, and
        // the queued native actions shrink from three to two.
        AlarmScheduler.dropSnoozeState(ctx, "r1", true);
        assertFalse(armed(ctx).containsKey("r1"));
        assertFalse(prefs.getString(AlarmScheduler.SNZ_KEY, "").contains("r1"));
        assertFalse(prefs.getString(AlarmScheduler.REM_SNZ, "").contains("r1"));
        assertEquals(2, new JSONArray(cap.getString("rec_nat_act", "")).length());

        AlarmScheduler.noteSnooze(ctx, "r2", snz, "Otro");
        // takeSnoozes returns the pending snoozes as a JSON object mapping rid to time and empties
        // them, so a second call returns "{}".
        assertEquals(snz, new JSONObject(AlarmScheduler.takeSnoozes(ctx)).getLong("r2"));
        assertEquals("{}", AlarmScheduler.takeSnoozes(ctx));
    }

    @Test
    public void snoozeThatTheServerPassedIsDropped() throws Exception {
        long now = System.currentTimeMillis();
        AlarmScheduler.noteSnooze(ctx, "moved", now + 600000, "");
        // The server's next_at is an hour away, later than the ten-minute snooze, so the server
        // time is armed and REM_SNZ is emptied.
        AlarmScheduler.scheduleAll(ctx, new JSONArray().put(item("moved", "active", iso(now + HOUR))));
        assertEquals(now + HOUR, (long) armed(ctx).get("moved"));
        assertEquals("{}", prefs.getString(AlarmScheduler.REM_SNZ, ""));
    }

    @Test
    public void eventsArePostponedRemovedMarkedDoneAndMerged() throws Exception {
        long now = System.currentTimeMillis();
        // evSnooze with a time writes the event into EV_CACHE at that time and records it in
        // SNZ_KEY.
        AlarmScheduler.evSnooze(ctx, "evt_9", "Fiesta", "n", now + HOUR);
        assertEquals(iso(now + HOUR), new JSONArray(prefs.getString(AlarmScheduler.EV_CACHE, "")).getJSONObject(0).getString("next_at"));
        assertEquals(now + HOUR, new JSONObject(prefs.getString(AlarmScheduler.SNZ_KEY, "")).getLong("evt_9"));

        JSONArray fresh = new JSONArray().put(item("x", "active", iso(now + HOUR)));
        // withEv adds the cached event to the fresh server list.
        assertEquals(set("x", "evt_9"), ids(AlarmScheduler.withEv(ctx, fresh).toString()));
        AlarmScheduler.addSrvDeleted(ctx, new JSONArray().put("evt_9"));
        // Once the server lists evt_9 as deleted, withEv leaves it out.
        assertEquals(set("x"), ids(AlarmScheduler.withEv(ctx, fresh).toString()));
        prefs.edit().putString("widget_ev_store", new JSONArray().put(item("evt_w", "active", iso(now + HOUR))).toString()).commit();
        assertEquals(set("x", "evt_w"), ids(AlarmScheduler.withEv(ctx, fresh).toString()));

        // A zero time with a null title and note removes the postponement from both EV_CACHE and
        // SNZ_KEY.
        AlarmScheduler.evSnooze(ctx, "evt_9", null, null, 0);
        assertEquals("[]", prefs.getString(AlarmScheduler.EV_CACHE, ""));
        assertEquals("{}", prefs.getString(AlarmScheduler.SNZ_KEY, ""));

        AlarmScheduler.markEvDone(ctx, "evt_9");
        // Marking a non-event id is accepted, but isEvDone still reports false for it.
        AlarmScheduler.markEvDone(ctx, "plain");
        assertTrue(AlarmScheduler.isEvDone(ctx, "evt_9"));
        assertFalse(AlarmScheduler.isEvDone(ctx, "plain"));
        // Moving the mark back eight days makes isEvDone false again, so done marks lapse with
        // age.
        prefs.edit().putLong("evdone_evt_9", now - 8 * 24 * HOUR).commit();
        assertFalse(AlarmScheduler.isEvDone(ctx, "evt_9"));
    }

    @Test
    public void serverDeletedIdsAreCappedAndDropped() throws Exception {
        // The list holds an object entry, a bare string, an empty string and 599 more ids, so
        // there are 602 candidates in all.
        JSONArray del = new JSONArray().put(new JSONObject().put("id", "o")).put("s").put("");
        for (int i = 0; i < 599; i++) del.put("n" + i);
        AlarmScheduler.addSrvDeleted(ctx, del);
        HashSet<String> kept = AlarmScheduler.srvDeleted(ctx);
        // The 602 candidates shrink to 600. The object entry is not among them, while s and n598,
        // the last id added, are.
        assertEquals(600, kept.size());
        assertFalse(kept.contains("o"));
        assertTrue(kept.contains("s") && kept.contains("n598"));
        // dropDeleted removes any item whose id is in the deleted set, whatever its status or
        // date.
        JSONArray items = new JSONArray().put(item("s", "active", "")).put(item("k", "active", ""));
        assertEquals(set("k"), ids(AlarmScheduler.dropDeleted(ctx, items).toString()));
    }

    @Test
    public void liveIdsFollowTheSnapshot() throws Exception {
        // notifId depends only on the rid; this line pins its value for one input.
        assertEquals(3106, AlarmScheduler.notifId("ab"));
        assertTrue(AlarmScheduler.isLive(ctx, "b"));   // no snapshot yet
        AlarmScheduler.scheduleAll(ctx, new JSONArray().put(item("a", "done", "")));
        assertTrue(AlarmScheduler.isLive(ctx, "a"));
        assertFalse(AlarmScheduler.isLive(ctx, "b"));
        // zz1 is expected to be live too, even though it is not in the snapshot.
        assertTrue(AlarmScheduler.isLive(ctx, "zz1"));
        // A postponed event id becomes live even though the last scheduleAll never saw it.
        AlarmScheduler.evSnooze(ctx, "b", "B", "", System.currentTimeMillis() + HOUR);
        assertTrue(AlarmScheduler.isLive(ctx, "b"));
    }
}
