/*
 * Keeps the device's exact alarms and several JSON stores in SharedPreferences in step with the
 * reminder list. scheduleAll is the central path: it filters the items, drops server-deleted ids,
 * cancels every request code saved under IDS_KEY, applies local snoozes, and arms one
 * setExactAndAllowWhileIdle alarm per active item. It then saves the armed request codes, the
 * cache of armed items (mirrored to device-protected storage), and a snapshot of live ids, and
 * sends acks. rearmAll replays that cache through scheduleAll with no network, and scheduleOne
 * adds a single alarm on top. The snooze and widget helpers edit the same JSON keys in place, and
 * they share the class monitor with scheduleAll so that no two read-modify-write cycles
 * interleave.
 */
package com.pelmevex.recordatorios;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single source of truth para alarmas exactas.
 *
 * Itera TODA la lista de recordatorios y arma (o reemplaza) una PendingIntent
 * con setExactAndAllowWhileIdle por cada uno con status=active y next_at vigente.
 *
 * Reemplaza automáticamente la PendingIntent anterior usando el mismo
 * notif_id (FLAG_UPDATE_CURRENT) así que no hay duplicados.
 */
public class AlarmScheduler {
    /**
     * JSON array of the request codes (notifId values) armed by the last scheduleAll plus any
     * added by scheduleOne; the next scheduleAll cancels each of them before arming again.
     */
    static final String IDS_KEY = "rec_alarm_ids";
    static final String SNZ_KEY = "ev_snz";   // snoozes nativos de EVENTOS (cache local)
    /**
     * Written by every scheduleAll with the ids of all received items, including inactive ones;
     * isLive treats a missing key as "no snapshot yet".
     */
    static final String LIVE_KEY = "rec_live_ids"; // ids de TODOS los recordatorios del último armado
    /**
     * Capped at the 600 most recent ids by addSrvDeleted; read by dropDeleted and withEv.
     */
    static final String SRVDEL_KEY = "srv_deleted"; // ids borrados en el servidor: nunca rearmar
    
    static final String REM_SNZ = "rem_snz"; // Aplazados de recordatorios comunes (estilo eventos)
    /**
     * Only items that scheduleAll actually armed end up here, so it is also the input for the
     * offline rearmAll.
     */
    static final String EV_CACHE = "rec_all_cache"; // Caché JSON de los items armados

    /**
     * Hashes the id like String.hashCode with int wraparound, then folds it into 1..2000000000;
     * e.g. "ab" gives 97*31+98 = 3105, and 3105 % 2000000000 + 1 = 3106. The value is the
     * PendingIntent request code, so the same id always maps to the same alarm slot.
     */
    public static int notifId(String uuid) {
        int h = 0;
        for (int i = 0; i < uuid.length(); i++) h = h * 31 + uuid.charAt(i);
        // The remainder lies within ±1999999999, so Math.abs cannot overflow, and the +1 keeps the
        // result from ever being 0.
        return Math.abs(h % 2000000000) + 1;
    }

    /** Intent de disparo de una alarma. */
    static Intent fireIntent(Context ctx, String rid, String title, String note, String rule, String atLocal) {
        return fireIntent(ctx, rid, title, note, rule, atLocal, "");
    }
    /**
     * Nulls become fixed defaults ("" or "none") so the receiver never reads a null extra; the
     * six-argument overload always passes "" for nx.
     */
    static Intent fireIntent(Context ctx, String rid, String title, String note, String rule, String atLocal, String nx) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        // The action string must match the one that dropSnoozeState and scheduleAll rebuild when
        // cancelling, because PendingIntent matching compares the action, component and request
        // code but not the extras.
        i.setAction(AlarmReceiver.ACTION_FIRE)
         .putExtra("rid", rid)
         .putExtra("title", title)
         .putExtra("note", note == null ? "" : note)
         .putExtra("rule", rule == null ? "none" : rule)
         .putExtra("at_local", atLocal == null ? "" : atLocal)
         .putExtra("nx", nx == null ? "" : nx);
        return i;
    }

    /**
     * Trackea un snooze nuevo: lo mete a la cache de items (reemplazando el anterior
     * con el mismo id) y a los mapas de aplazados ev_snz y rem_snz.
     */
    static synchronized void noteSnooze(Context ctx, String rid, long fireAt, String title) {
        // Upsert: every entry with this id is dropped and a fresh one is appended at the end, so
        // repeated snoozes leave exactly one entry per id.
        try { // cache de eventos: upsert
            JSONArray arr = new JSONArray(RecApi.prefs(ctx).getString(EV_CACHE, "[]"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (!rid.equals(o.optString("id"))) out.put(o);
            }
            JSONObject ev = new JSONObject();
            ev.put("id", rid); ev.put("title", title == null ? "" : title); ev.put("note", "");
            ev.put("kind", "personal"); ev.put("rule", "none"); ev.put("status", "active");
            // The entry is built with fixed defaults (kind personal, rule none, empty note and
            // at_local); only id, title and next_at come from the call.
            ev.put("next_at", SyncEngine.isoOf(fireAt)); ev.put("at_local", "");
            out.put(ev);
            // commit is synchronous, so the cache is on disk before the mirror is written; the
            // mirror uses apply and is written asynchronously.
            RecApi.prefs(ctx).edit().putString(EV_CACHE, out.toString()).commit();
            // Espejo device-protected para sobrevivir reinicio pre-Unlock.
            Context dp = ctx.createDeviceProtectedStorageContext();
            dp.getSharedPreferences("rec_dp", Context.MODE_PRIVATE)
              .edit().putString(EV_CACHE, out.toString()).apply();
        } catch (Exception e) { }
        try { // mapa de aplazados
            // A missing key parses as {}; putting the id again overwrites its earlier fire time.
            JSONObject snz = new JSONObject(RecApi.prefs(ctx).getString(SNZ_KEY, "{}"));
            snz.put(rid, fireAt);
            RecApi.prefs(ctx).edit().putString(SNZ_KEY, snz.toString()).commit();
        } catch (Exception ignored) {}
        // Snooze de RECORDATORIO COMÚN (estilo eventos)
        try {
            // The same fire time is also written to REM_SNZ, which scheduleAll reads to override
            // next_at for non-evt_ ids.
            JSONObject rsnz = new JSONObject(RecApi.prefs(ctx).getString(REM_SNZ, "{}"));
            rsnz.put(rid, fireAt);
            RecApi.prefs(ctx).edit().putString(REM_SNZ, rsnz.toString()).commit();
        } catch (Exception ignored) {}
    }

    /**
     * Borra TODO el estado de snooze acotado a UN id (no toca el resto): los mapas de
     * aplazados, la entrada rec_nat_act de aplazar, y opcionalmente la alarma nativa
     * todavía armada (para que no se re-dispare). Idempotente; guarda con try/catch.
     */
    static synchronized void dropSnoozeState(Context ctx, String id, boolean cancelAlarm) {
        // 1) mapa ev_snz
        try {
            JSONObject snz = new JSONObject(RecApi.prefs(ctx).getString(SNZ_KEY, "{}"));
            // Writes only when the id was present, so calling this for an id with no snooze state
            // changes nothing.
            if (snz.has(id)) { snz.remove(id);
                RecApi.prefs(ctx).edit().putString(SNZ_KEY, snz.toString()).commit(); }
        } catch (Exception ignored) {}
        // 1.5) rem_snz (Recordatorios Comunes)
        try {
            JSONObject rsnz = new JSONObject(RecApi.prefs(ctx).getString(REM_SNZ, "{}"));
            if (rsnz.has(id)) { rsnz.remove(id);
                RecApi.prefs(ctx).edit().putString(REM_SNZ, rsnz.toString()).commit(); }
        } catch (Exception ignored) {}
        // 2) rec_nat_act: quita solo las entradas de ESTE id, act=="snooze"
        try {
            SharedPreferences acts = ctx.getSharedPreferences(
                "CapacitorStorage", Context.MODE_PRIVATE);
            // rec_nat_act lives in the separate CapacitorStorage file, not in RecApi.prefs.
            JSONArray a = new JSONArray(acts.getString("rec_nat_act", "[]"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                // Keeps every entry except those with both rid equal to this id and act "snooze";
                // other actions for the same id remain.
                if (!(id.equals(o.optString("rid")) && "snooze".equals(o.optString("act")))) out.put(o);
            }
            // Comparing lengths avoids a write when nothing was filtered out.
            if (out.length() != a.length())
                acts.edit().putString("rec_nat_act", out.toString()).commit();
        } catch (Exception ignored) {}
        // 3) alarma nativa todavía armada con ese notifId
        if (cancelAlarm) {
            try {
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(ctx, AlarmReceiver.class)
                    .setAction(AlarmReceiver.ACTION_FIRE);
                // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only
                // cancels an alarm that is still registered under notifId(id).
                PendingIntent pi = PendingIntent.getBroadcast(ctx, notifId(id), i,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pi != null) { am.cancel(pi); pi.cancel(); }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Quita un recordatorio del JSON "widget_reminders". Con action "none" además lo
     * marca oculto en rec_ov (CapacitorStorage). Luego refresca el widget.
     */
    static synchronized void widgetDone(Context ctx, String id, String action) {
        try {
            // Rebuilds the widget list without the matching id; any entry that does not match is
            // copied over unchanged.
            JSONArray arr = new JSONArray(RecApi.prefs(ctx).getString("widget_reminders", "[]"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (id.equals(o.optString("id"))) {
                    // Only the "none" action records a hide override; other actions just remove
                    // the entry.
                    if ("none".equals(action)) {
                        try {
                            SharedPreferences pv = ctx.getSharedPreferences(
                                "CapacitorStorage", Context.MODE_PRIVATE);
                            JSONObject ov = new JSONObject(pv.getString("rec_ov", "{}"));
                            JSONObject e = new JSONObject();
                            e.put("ts", System.currentTimeMillis());
                            e.put("hide", true);
                            // The signature joins status, next_at, at_local and title with "|",
                            // e.g. status active, an empty at_local and title "Pay" give
                            // "active|<next_at>||Pay".
                            e.put("sig", o.optString("status", "active") + "|" +
                                o.optString("next_at", "") + "|" + o.optString("at_local", "") + "|" +
                                o.optString("title", ""));
                            ov.put(id, e);
                            pv.edit().putString("rec_ov", ov.toString()).apply();
                        } catch (Exception ignored) {}
                    }
                    // Skipping the put drops every entry with this id, including duplicates.
                    continue; // se quita del widget
                }
                out.put(o);
            }
            RecApi.prefs(ctx).edit().putString("widget_reminders", out.toString()).commit();
            // The widget is redrawn only after the list has been committed, so it reads the new
            // data.
            RecWidgetProvider.refreshAll(ctx);
        } catch (Exception ignored) {}
    }

    /**
     * Aplaza un recordatorio directo hasta fireAt: actualiza su entrada en
     * "widget_reminders" (o la crea si no estaba), reordena por next_at y
     * refresca el widget.
     */
    static synchronized void widgetSnooze(Context ctx, String id, String title, long fireAt) {
        try {
            JSONArray arr = new JSONArray(RecApi.prefs(ctx).getString("widget_reminders", "[]"));
            // Formats the clock time shown in "when" in the Caracas time zone with a Spanish
            // locale, whatever the device's own zone is.
            java.text.SimpleDateFormat hf = new java.text.SimpleDateFormat("h:mm a", new java.util.Locale("es", "VE"));
            hf.setTimeZone(java.util.TimeZone.getTimeZone("America/Caracas"));
            boolean found = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Updates every entry with this id in place; the loop does not stop at the first
                // match.
                if (id.equals(o.optString("id"))) {
                    o.put("when", hf.format(new java.util.Date(fireAt)));
                    o.put("next_at", SyncEngine.isoOf(fireAt));
                    o.put("status", "active");
                    found = true;
                }
            }
            // A new entry is only built when no row matched; its fixed emoji, color and tipo "rem"
            // mark it as a plain reminder.
            if (!found) {
                JSONObject e = new JSONObject();
                e.put("emoji", "🔔");
                e.put("title", title == null ? "" : title);
                e.put("when", hf.format(new java.util.Date(fireAt)));
                e.put("color", "#4da3ff");
                e.put("kind", "personal");
                e.put("tipo", "rem");
                e.put("id", id);
                e.put("rule", "none");
                e.put("at_local", "");
                e.put("next_at", SyncEngine.isoOf(fireAt));
                e.put("status", "active");
                arr.put(e);
            }
            ArrayList<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) items.add(arr.getJSONObject(i));
            
            // A missing next_at defaults to "~", which sorts after digits and letters in a plain
            // string comparison, so entries without a time go last.
            Collections.sort(items, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    String na = a.optString("next_at", "~");
                    String nb = b.optString("next_at", "~");
                    // The comparison is lexical, so the order is chronological only as far as all
                    // next_at strings share the same format.
                    return na.compareTo(nb);
                }
            });
            JSONArray sorted = new JSONArray();
            for (JSONObject item : items) sorted.put(item);
            
            RecApi.prefs(ctx).edit().putString("widget_reminders", sorted.toString()).commit();
            RecWidgetProvider.refreshAll(ctx);
        } catch (Exception ignored) {}
    }

    /** Registra cuándo se completó/descartó un evento (ids evt_). isEvDone lo
     * considera hecho durante 7 días. */
    static void markEvDone(Context ctx, String evId) {
        try {
            // Only ids starting with evt_ are recorded; any other id is silently ignored.
            if (evId != null && evId.startsWith("evt_"))
                RecApi.prefs(ctx).edit().putLong("evdone_" + evId, System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}
    }
    /**
     * Returns false for an id that was never marked, because the default 0 fails t > 0.
     */
    static boolean isEvDone(Context ctx, String evId) {
        try {
            long t = RecApi.prefs(ctx).getLong("evdone_" + evId, 0);
            // The window is 7 × 86400000 = 604800000 ms after the stored time; after that the same
            // id counts as not done again.
            return t > 0 && System.currentTimeMillis() - t < 7L * 86400000L;
        } catch (Exception e) { return false; }
    }

    /**
     * Muta UN evento EN EL ACTO (sin red ni app): lo quita de la caché de eventos
     * y del widget, o lo reprograma si fireAt>0. Best-effort: los errores se ignoran.
     */
    static synchronized void evSnooze(Context ctx, String evId, String title, String note, long fireAt) {
        try { // 1) cache de eventos
            JSONArray arr = new JSONArray(RecApi.prefs(ctx).getString(EV_CACHE, "[]"));
            JSONArray out = new JSONArray();
            boolean found = false;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // A match with fireAt > 0 gets a new next_at and status active; with fireAt <= 0
                // it is dropped, which removes the event from the cache.
                if (evId.equals(o.optString("id"))) {
                    found = true;
                    if (fireAt > 0) { o.put("next_at", SyncEngine.isoOf(fireAt)); o.put("status", "active"); out.put(o); }
                    // fireAt<=0: se drena (no se reinyecta)
                } else out.put(o);
            }
            // An unknown id is inserted only when it is being postponed; removing an id that is
            // not cached does nothing.
            if (!found && fireAt > 0) {
                JSONObject ev = new JSONObject();
                ev.put("id", evId); ev.put("title", title == null ? "" : title); ev.put("note", note == null ? "" : note);
                ev.put("kind", "eventos"); ev.put("rule", "none"); ev.put("status", "active");
                ev.put("next_at", SyncEngine.isoOf(fireAt)); ev.put("at_local", "");
                out.put(ev);
            }
            RecApi.prefs(ctx).edit().putString(EV_CACHE, out.toString()).apply();
            // 2) widget: actualiza/quita la entrada aplazada
            try {
                JSONArray w = new JSONArray(RecApi.prefs(ctx).getString("widget_reminders", "[]"));
                JSONArray wout = new JSONArray();
                for (int i = 0; i < w.length(); i++) {
                    JSONObject o = w.getJSONObject(i);
                    // Every widget row for the event is removed; a null title is filled in from
                    // the removed row so the rebuilt row keeps its text.
                    if (evId.equals(o.optString("id"))) { if (title == null) title = o.optString("title"); } // carry
                    else wout.put(o);
                }
                // With fireAt <= 0 the widget keeps only the rows without this id, which finishes
                // the removal.
                if (fireAt > 0) {
                    java.text.SimpleDateFormat hf = new java.text.SimpleDateFormat("EEE d MMM h:mm a", new java.util.Locale("es", "VE"));
                    hf.setTimeZone(java.util.TimeZone.getTimeZone("America/Caracas"));
                    JSONObject e = new JSONObject();
                    e.put("emoji", "🎉"); e.put("title", title == null ? "" : title);
                    // Unlike widgetSnooze, this label includes the weekday and date and is
                    // prefixed with "Aplazado".
                    e.put("when", "Aplazado " + hf.format(new java.util.Date(fireAt)));
                    e.put("color", "#4cd964"); e.put("kind", "eventos"); e.put("tipo", "ev");
                    e.put("id", evId); e.put("rule", "none"); e.put("at_local", "");
                    e.put("next_at", SyncEngine.isoOf(fireAt)); e.put("status", "active");
                    // Reordenar por next_at con la entrada nueva
                    ArrayList<JSONObject> evItems = new ArrayList<>();
                    for (int i = 0; i < wout.length(); i++) evItems.add(wout.getJSONObject(i));
                    evItems.add(e);
                    Collections.sort(evItems, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            String na = a.optString("next_at", "~");
                            String nb = b.optString("next_at", "~");
                            return na.compareTo(nb);
                        }
                    });
                    wout = new JSONArray();
                    for (JSONObject item : evItems) wout.put(item);
                }
                // Failures in this widget step are caught on their own, so step 3 still runs.
                RecApi.prefs(ctx).edit().putString("widget_reminders", wout.toString()).commit();
                RecWidgetProvider.refreshAll(ctx); // repinta el widget al aplazar/quitar el evento
            } catch (Exception ign) {}
            // 3) mapa de aplazados
            JSONObject snz = new JSONObject(RecApi.prefs(ctx).getString(SNZ_KEY, "{}"));
            // The snooze map follows the same rule: set for a postponement, removed otherwise.
            if (fireAt > 0) snz.put(evId, fireAt); else snz.remove(evId);
            RecApi.prefs(ctx).edit().putString(SNZ_KEY, snz.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Lee y BORRA de un jalón los snoozes nativos de eventos. */
    static synchronized String takeSnoozes(Context ctx) {
        // Returns "{}" when nothing is stored; the key is then removed, so a second call sees no
        // snoozes.
        String s = RecApi.prefs(ctx).getString(SNZ_KEY, "{}");
        RecApi.prefs(ctx).edit().remove(SNZ_KEY).apply();
        return s;
    }

    /**
     * VIVO = id zz*, presente en el snapshot rec_live_ids o con snooze nativo en
     * ev_snz. Sin snapshot aún, o ante error, no bloquea.
     */
    static boolean isLive(Context ctx, String id) {
        try {
            // zz ids always count as live and are never checked against the snapshot.
            if (id.startsWith("zz")) return true;
            SharedPreferences p = RecApi.prefs(ctx);
            String j = p.getString(LIVE_KEY, null);
            if (j == null) return true; // sin snapshot aún: no bloquear nada
            JSONArray live = new JSONArray(j);
            for (int i = 0; i < live.length(); i++) if (id.equals(live.optString(i))) return true;
            // An id missing from the snapshot is still live while it has an entry in the native
            // event snooze map.
            return new JSONObject(p.getString(SNZ_KEY, "{}")).has(id);
        } catch (Exception e) { return true; } // ante duda, no bloquear
    }

    /**
     * Realinea TODAS las alarmas exactas con el estado real.
     *
     * Acepta un JSONArray ya parseado de recordatorios (id, title, next_at, rule,
     * at_local). Cancela las alarmas previas (las recuerda en SharedPreferences) y
     * arma una nueva por cada item activo con next_at vigente.
     *
     * @param ctx contexto Android
     * @param items items con keys id/title/note/rule/at_local/next_at/status
     */
    public static synchronized void scheduleAll(Context ctx, JSONArray items) {
        // Takes the class monitor here and again inside the three-argument overload; Java monitors
        // are reentrant, so this does not deadlock.
        scheduleAll(ctx, items, false);
    }

    /**
     * force=true: rearme DEFENSIVO. Conserva los items en retraso (next_at ya
     * pasado) con un disparo en 5s. En el rearme normal (force=false) los
     * retrasados se purgan.
     */
    public static void scheduleAll(Context ctx, JSONArray items, boolean force) {
        // A null list returns before anything is cancelled, so the existing alarms stay armed.
        if (items == null) return;
        // This filtering runs before the class lock is taken; everything after it runs under the
        // lock.
        items = Hermano.filtrar(ctx, items);
        synchronized (AlarmScheduler.class) {
        // Excluye los ids borrados en el servidor.
        items = dropDeleted(ctx, items);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // Cancelar alarmas previas
        try {
            // Every previously recorded request code is cancelled, so an item missing from the new
            // list loses its alarm.
            JSONArray prev = new JSONArray(RecApi.prefs(ctx).getString(IDS_KEY, "[]"));
            for (int i = 0; i < prev.length(); i++) {
                int id = prev.getInt(i);
                Intent intent = new Intent(ctx, AlarmReceiver.class)
                    .setAction(AlarmReceiver.ACTION_FIRE);
                // A bare intent with the same action and request code matches the armed one even
                // though it has no extras; after pi.cancel() a later NO_CREATE lookup returns
                // null, so duplicate codes in the list are harmless.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, id, intent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pi != null) { am.cancel(pi); pi.cancel(); }
            }
        } catch (Exception ignored) {}

        JSONArray newIds = new JSONArray();
        JSONArray pendingAcks = new JSONArray(); // "<id>|<fireAt>" de cada alarma armada
        JSONArray scheduledCache = new JSONArray(); // items realmente armados
        long now = System.currentTimeMillis();
        JSONObject rsnz = new JSONObject();
        // Failing to parse the stored map leaves an empty object, which simply applies no local
        // snoozes.
        try { rsnz = new JSONObject(RecApi.prefs(ctx).getString(REM_SNZ, "{}")); } catch (Exception ign) {}
        boolean rsnzDirty = false;
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject r = items.getJSONObject(i);
                // A JSON null next_at is treated as empty; an unparseable string leaves ts at 0,
                // and the item is skipped below.
                String nextAt = r.isNull("next_at") ? "" : r.optString("next_at", "");
                long ts = 0;
                if (!nextAt.isEmpty()) {
                    try { ts = SyncEngine.parseIso(nextAt); } catch (Exception ignored) {}
                }
                String id = r.optString("id");
                // nxKey keeps the original next_at so that it reaches the receiver as the nx
                // extra.
                String nxKey = r.isNull("next_at") ? "" : r.optString("next_at", "");
                // Aplazado del mapa local (solo recordatorios comunes, no evt_): si
                // SnoozeGuard decide 1 se usa el aplazado; si no, se borra del mapa.
                if (rsnz.has(id) && !id.startsWith("evt_")) {
                    // A snoozed entry only applies to non-evt_ ids; event snoozes are kept in
                    // SNZ_KEY instead.
                    long snzAt = rsnz.optLong(id, 0);
                    // Only a decision of 1 accepts the local snooze time; any other result drops
                    // the entry and keeps the server's next_at.
                    if (SnoozeGuard.decide(r.optString("status"), ts, snzAt, now) == 1) {
                        nextAt = SyncEngine.isoOf(snzAt);
                        ts = snzAt;
                        // The item is rewritten as active with the snooze time, so it is cached
                        // and armed just like a normal due item.
                        nxKey = ""; // nx no aplica a un aplazado
                        r.put("status", "active"); r.put("next_at", nextAt);
                    } else {
                        // The cleaned map is saved once after the loop rather than on every
                        // removal.
                        rsnz.remove(id); rsnzDirty = true;
                    }
                }
                // Inactive items are skipped, but they still count toward the live snapshot,
                // because that snapshot is built from items.
                if (!"active".equals(r.optString("status"))) continue;

                if (nextAt.isEmpty() || ts <= 0) continue;
                // normal: purga eventos vencidos y retrasos de más de 1 min; force: deja pasar los retrasados
                if (!force && r.optString("id").startsWith("evt_") && ts <= now) continue;
                // In a normal run an item late by up to 60000 ms is still armed; e.g. ts = now -
                // 30000 passes this check and fires at now + 5000. With force, any past ts is
                // kept.
                if (!force && ts < now - 60000) continue;
                // The cache receives the possibly rewritten object, so rearmAll later sees snooze
                // times in place of the server times.
                scheduledCache.put(r); // item vigente y armado → cache
                // Un item con next_at ya pasado se dispara en 5s.
                long fireAt = (ts <= now) ? now + 5000 : ts;
                // evend_<id>: fin del evento en ms (inicio at_local + dur), 0 si no se conoce
                try {
                    if (r.optString("id").startsWith("evt_")) {
                        // dur is taken as minutes; e.g. dur 90 gives 5400000 ms added to the
                        // start.
                        long dur = r.optLong("dur", 0) * 60000L;
                        long startMs = 0;
                        String lw = r.optString("at_local", "");
                        // Only the first 16 characters, "yyyy-MM-ddTHH:mm", are parsed, as Caracas
                        // local time; a shorter at_local leaves startMs at 0, which stores 0.
                        if (lw.length() >= 16) {
                            java.text.SimpleDateFormat pf = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm", java.util.Locale.US);
                            pf.setTimeZone(java.util.TimeZone.getTimeZone("America/Caracas"));
                            startMs = pf.parse(lw.substring(0, 16)).getTime();
                        }
                        // evend_ is written only for evt_ items, and a parse failure skips the
                        // write without affecting the alarm.
                        RecApi.prefs(ctx).edit().putLong("evend_" + r.optString("id"),
                            (dur > 0 && startMs > 0) ? (startMs + dur) : 0L).apply();
                    }
                } catch (Exception ignored) {}
                // The request code comes from the id, so arming an id again replaces its own
                // PendingIntent instead of adding a second one.
                int nid = notifId(r.optString("id"));
                Intent intent = fireIntent(ctx, r.optString("id"), r.optString("title"),
                    r.optString("note", ""), r.optString("rule", "none"),
                    r.optString("at_local", ""), nxKey);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code, so the new title, rule and nx are the ones delivered.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, nid, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // RTC_WAKEUP uses wall-clock milliseconds and wakes the device; the AllowWhileIdle
                // variant can also fire in Doze.
                try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi); }
                catch (SecurityException noExact) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi); }
                newIds.put(nid);
                // Each ack records the id and the actual fire time, so a past item reports now +
                // 5000, not its original next_at.
                pendingAcks.put(r.optString("id") + "|" + fireAt);
            }
        } catch (Exception ignored) {}
        // The loop's catch does not skip this, so snoozes cleared before an exception are still
        // saved.
        if (rsnzDirty) { try { RecApi.prefs(ctx).edit().putString(REM_SNZ, rsnz.toString()).commit(); } catch (Exception ign) {} }
        // REPLICA el cache al storage device-protected (sobrevive pre-Unlock)
        try {
            // The mirror is the fallback that rearmAll reads when the normal preference has no
            // cache.
            Context dp = ctx.createDeviceProtectedStorageContext();
            dp.getSharedPreferences("rec_dp", Context.MODE_PRIVATE)
              .edit().putString(EV_CACHE, scheduledCache.toString()).apply();
        } catch (Exception ignored) {}
        // Snapshot de los ids de TODOS los items recibidos (tras filtrar borrados).
        try {
            JSONArray live = new JSONArray();
            // Built from the filtered items list, so it includes inactive and skipped items but
            // not server-deleted ones.
            for (int li = 0; li < items.length(); li++) live.put(items.getJSONObject(li).optString("id"));
            RecApi.prefs(ctx).edit().putString(LIVE_KEY, live.toString()).commit();
        } catch (Exception ignored) {}
        // These writes use apply; readers in this process see the new values at once, while the
        // disk write happens asynchronously.
        RecApi.prefs(ctx).edit()
            .putString(IDS_KEY, newIds.toString())
            .putString(EV_CACHE, scheduledCache.toString())
            .putLong("diag_armed_at", System.currentTimeMillis())
            .putInt("diag_armed_n", newIds.length())
            .apply();
        // Enviar los ACKs y armar el Watchdog si toca.
        try { Ack.send(ctx, pendingAcks); if (Watchdog.soon(ctx)) Watchdog.arm(ctx); } catch (Exception ignored) {}
        } // fin synchronized(AlarmScheduler.class)
    }

    /**
     * Arma UNA alarma exacta sin cancelar las demás.
     */
    public static synchronized void scheduleOne(Context ctx, String reminderId, String title,
                                                String note, String rule, String atLocal,
                                                long triggerAtMillis) {
        // This does not cancel any other alarm; an earlier alarm for the same id is replaced
        // through FLAG_UPDATE_CURRENT.
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        int notifId = notifId(reminderId);
        Intent intent = fireIntent(ctx, reminderId, title, note, rule, atLocal);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi); }
        catch (SecurityException noExact) { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi); }
        // Append al set persistido (para que scheduleAll posterior los cancele sanamente).
        try {
            // The code is appended without checking for duplicates, so the same value can appear
            // more than once until the next scheduleAll overwrites the list.
            JSONArray prev = new JSONArray(RecApi.prefs(ctx).getString(IDS_KEY, "[]"));
            prev.put(notifId);
            RecApi.prefs(ctx).edit().putString(IDS_KEY, prev.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * REARME DE RESPALDO, 100% local, SIN red: re-arma las alarmas desde el caché
     * persistido (rec_all_cache, o su espejo device-protected si no existe).
     * Arma los futuros y los vencidos hace menos de 2h que aún no se dispararon.
     */
    public static void rearmAll(Context ctx) {
        String cache = null;
        // The device-protected copy is used only when the normal key is absent, not when it is
        // present but stale.
        try { cache = RecApi.prefs(ctx).getString(EV_CACHE, null); } catch (Exception ignored) {}
        if (cache == null) { try {
            cache = ctx.createDeviceProtectedStorageContext()
                .getSharedPreferences("rec_dp", Context.MODE_PRIVATE).getString(EV_CACHE, "[]");
        } catch (Exception ignored) {} }
        try {
            // If neither source could be read, an empty list goes on to scheduleAll, which then
            // cancels all recorded alarms.
            JSONArray all = new JSONArray(cache != null ? cache : "[]");
            JSONArray vigentes = new JSONArray();
            long now = System.currentTimeMillis();
            for (int i = 0; i < all.length(); i++) {
                JSONObject r = all.getJSONObject(i);
                long ts;
                // An entry with a next_at that cannot be parsed is skipped rather than stopping
                // the loop.
                try { ts = SyncEngine.parseIso(r.optString("next_at", "")); } catch (Exception ignored) { continue; }
                // futuro: se arma; vencido: solo dentro de las últimas 2h
                if (ts > now) { vigentes.put(r); continue; }
                // The window is 2 × 60 × 60 × 1000 = 7200000 ms; anything overdue by more than
                // that is dropped.
                if (ts < now - 2*60*60*1000L) continue;
                // NO resucitar vencidos ya ejecutados: si ya se disparó
                // (fired_<id> posterior al momento), no rearmar.
                long firedTs;
                // A missing fired_ key reads as 0, so an overdue entry that never fired is always
                // re-armed.
                try { firedTs = RecApi.prefs(ctx).getLong("fired_" + r.optString("id"), 0); }
                catch (Exception e2) { firedTs = ctx.createDeviceProtectedStorageContext()
                    .getSharedPreferences("rec_dp", Context.MODE_PRIVATE).getLong("fired_" + r.optString("id"), 0); }
                // Fires recorded within one minute before the due time count as already fired;
                // e.g. firedTs = ts - 30000 is not below ts - 60000, so the entry is not re-armed.
                if (firedTs < ts - 60000) vigentes.put(r);
            }
            // Because force is set, scheduleAll keeps these overdue entries and fires them five
            // seconds after now.
            scheduleAll(ctx, vigentes, true); // force: no descartar los vencidos
        } catch (Exception ignored) {}
    }

    /** Devuelve los items frescos más los eventos evt_ cacheados que no están entre
     * ellos, no fueron borrados en el servidor y aún no pasaron (en MEMORIA, no
     * escribe la caché). */
    static synchronized JSONArray withEv(Context ctx, JSONArray fresh) {
        try {
            SharedPreferences prefs = RecApi.prefs(ctx);
            // Usa widget_ev_store si existe y empieza con "["; si no, rec_all_cache.
            String storeRaw = prefs.getString("widget_ev_store", null);
            String jsonStr = (storeRaw == null || !storeRaw.startsWith("["))
                ? prefs.getString(EV_CACHE, "[]") : storeRaw;
            JSONArray cached = new JSONArray(jsonStr);
            HashSet<String> freshIds = new HashSet<String>();
            // Fresh ids take priority: a cached event with the same id is never added next to its
            // fresh version.
            for (int i = 0; i < fresh.length(); i++) freshIds.add(fresh.getJSONObject(i).optString("id"));
            JSONArray out = new JSONArray();
            // Fresh items come first, in their original order, and the surviving cached events are
            // appended after them.
            for (int i = 0; i < fresh.length(); i++) out.put(fresh.get(i));
            long now = System.currentTimeMillis();
            for (int i = 0; i < cached.length(); i++) {
                JSONObject e = cached.getJSONObject(i);
                // Only evt_ entries are carried over from the cache; any other cached item is left
                // out.
                if (!e.optString("id").startsWith("evt_")) continue;
                if (freshIds.contains(e.optString("id"))) continue; // vivo: manda la versión fresca
                if (srvDeleted(ctx).contains(e.optString("id"))) continue; // nunca resucitar borrados
                // Un evento ya pasado (o con next_at ilegible) se purga.
                try { if (SyncEngine.parseIso(e.optString("next_at")) <= now) continue; } catch (Exception ignored) { continue; }
                // The entry is appended as read from the cache, with no change to its fields.
                out.put(e); // evento que sigue vigente (no ha pasado): preservarlo
            }
            // Nothing is written back; on any exception the fresh array itself is returned
            // unchanged.
            return out;
        } catch (Exception e) { return fresh; }
    }

    /** Agrega ids a la lista de items BORRADOS en el servidor. */
    static synchronized void addSrvDeleted(Context ctx, JSONArray del) {
        try {
            // A null or empty list returns before the stored list is read or written.
            if (del == null || del.length() == 0) return;
            // Insertion order keeps the oldest ids first; adding an id that is already there does
            // not move it.
            LinkedHashSet<String> set = new LinkedHashSet<>();
            JSONArray prev = new JSONArray(RecApi.prefs(ctx).getString(SRVDEL_KEY, "[]"));
            for (int i = 0; i < prev.length(); i++) set.add(prev.optString(i));
            for (int i = 0; i < del.length(); i++) {
                JSONObject o = del.optJSONObject(i);
                // Each element may be an object with an id field or a bare string; elements that
                // yield an empty id are dropped.
                String id = (o != null) ? o.optString("id","") : del.optString(i,"");
                if (!id.isEmpty()) set.add(id);
            }
            // tope para no crecer sin fin: conservar los 600 más recientes
            JSONArray out = new JSONArray();
            // Drops the oldest ids first; e.g. 610 ids give skip = 10, so the first 10 are left
            // out and 600 are kept.
            int skip = Math.max(0, set.size() - 600), idx=0;
            for (String s : set) { if (idx++ >= skip) out.put(s); }
            RecApi.prefs(ctx).edit().putString(SRVDEL_KEY, out.toString()).commit();
        } catch (Exception ignored) {}
    }

    /**
     * Always returns a set, empty if the key is missing or cannot be parsed, so callers never have
     * to check for null.
     */
    static HashSet<String> srvDeleted(Context ctx) {
        HashSet<String> s = new HashSet<String>();
        try {
            JSONArray a = new JSONArray(RecApi.prefs(ctx).getString(SRVDEL_KEY, "[]"));
            for (int i=0;i<a.length();i++) s.add(a.optString(i));
        } catch (Exception ignored) {}
        return s;
    }

    /** Filtra los items cuyo id esté marcado como borrado en el servidor. */
    static JSONArray dropDeleted(Context ctx, JSONArray items) {
        // Returns the same array object when nothing is marked deleted, and a new filtered array
        // otherwise.
        try {
            HashSet<String> del = srvDeleted(ctx);
            if (del.isEmpty()) return items;
            JSONArray out = new JSONArray();
            for (int i=0;i<items.length();i++) {
                JSONObject r = items.getJSONObject(i);
                if (!del.contains(r.optString("id"))) out.put(r);
            }
            return out;
        } catch (Exception e) { return items; }
    }
}
