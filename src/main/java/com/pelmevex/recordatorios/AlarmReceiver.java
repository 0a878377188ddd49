package com.pelmevex.recordatorios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Recibe el disparo de cada alarma (ALARM_FIRE), el arranque del equipo y el Watchdog. Al
 * arrancar y con el Watchdog re-arma todo desde la caché; un disparo vivo deja fired_<rid> y
 * publica su notificación.
 */
public class AlarmReceiver extends BroadcastReceiver {
    static final String ACTION_FIRE = "com.pelmevex.recordatorios.ALARM_FIRE";
    static final String CHANNEL = "recordatorios";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || Watchdog.ACTION.equals(action)) {
            AlarmScheduler.rearmAll(ctx);
            return;
        }
        if (!ACTION_FIRE.equals(action)) return;
        String rid = intent.getStringExtra("rid");
        if (rid == null || !AlarmScheduler.isLive(ctx, rid)) return;
        if (rid.startsWith("evt_") && AlarmScheduler.isEvDone(ctx, rid)) return;
        long now = System.currentTimeMillis();
        // rearmAll lee fired_ de ambos lados: las prefs normales y, antes del Unlock, el espejo.
        try { RecApi.prefs(ctx).edit().putLong("fired_" + rid, now).commit(); } catch (Exception ignored) {}
        try {
            ctx.createDeviceProtectedStorageContext().getSharedPreferences("rec_dp", Context.MODE_PRIVATE)
               .edit().putLong("fired_" + rid, now).commit();
        } catch (Exception ignored) {}
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
                b = new Notification.Builder(ctx, CHANNEL);
            } else b = new Notification.Builder(ctx);
            b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
             .setContentTitle(intent.getStringExtra("title"))
             .setContentText(intent.getStringExtra("note"))
             .setAutoCancel(true);
            nm.notify(AlarmScheduler.notifId(rid), b.build());
        } catch (Exception ignored) {}
    }
}
