package com.pelmevex.recordatorios;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Alarma de respaldo que re-arma todo (AlarmReceiver → rearmAll) por si se pierden alarmas. */
public class Watchdog {
    static final String ACTION = "com.pelmevex.recordatorios.WATCHDOG";
    static final String AT_KEY = "watchdog_at";
    static final long EVERY = 6 * 60 * 60 * 1000L;
    // notifId nunca da 0, así que este código no choca con ninguna alarma de recordatorio.
    static final int REQUEST_CODE = 0;

    /** Sin watchdog guardado, o el guardado vence dentro de la próxima hora. */
    static boolean soon(Context ctx) {
        long at = RecApi.prefs(ctx).getLong(AT_KEY, 0);
        return at == 0 || at - System.currentTimeMillis() < 60 * 60 * 1000L;
    }

    static void arm(Context ctx) {
        long at = System.currentTimeMillis() + EVERY;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctx, AlarmReceiver.class).setAction(ACTION);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REQUEST_CODE, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        RecApi.prefs(ctx).edit().putLong(AT_KEY, at).apply();
    }
}
