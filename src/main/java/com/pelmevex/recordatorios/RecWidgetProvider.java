/*
 * Builds the home-screen widget text from the JSON array stored under widget_reminders in
 * RecApi.prefs, with one line per object joined by newlines. When no line was built it shows the
 * widget_empty string instead. The system's onUpdate and refreshAll both go through draw.
 * refreshAll first looks up every placed instance of this provider, and draw pushes one
 * RemoteViews to all the ids it is given.
 */
package com.pelmevex.recordatorios;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** Widget de inicio: una línea por entrada de widget_reminders (emoji, título y cuándo). */
public class RecWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        draw(ctx, mgr, ids);
    }

    /** Repinta todos los widgets colocados de este proveedor. */
    static void refreshAll(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            draw(ctx, mgr, mgr.getAppWidgetIds(new ComponentName(ctx, RecWidgetProvider.class)));
        } catch (Exception ignored) {}
    }

    static void draw(Context ctx, AppWidgetManager mgr, int[] ids) {
        StringBuilder sb = new StringBuilder();
        try {
            // A missing key reads as "[]". A malformed array or a non-object entry stops the loop,
            // but any lines already built are still shown.
            JSONArray arr = new JSONArray(RecApi.prefs(ctx).getString("widget_reminders", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (sb.length() > 0) sb.append('\n');
                sb.append(o.optString("emoji")).append(' ').append(o.optString("title"))
                  .append(" · ").append(o.optString("when"));
            }
        } catch (Exception ignored) {}
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.rec_widget);
        v.setTextViewText(R.id.widget_list, sb.length() > 0 ? sb.toString() : ctx.getString(R.string.widget_empty));
        mgr.updateAppWidget(ids, v);
    }
}
