/*
 * Robolectric test that places one RecWidgetProvider widget and reads its widget_list text after
 * each AlarmScheduler call. It checks that a snooze adds a row and that marking done removes it
 * and sets hide for the reminder in CapacitorStorage's rec_ov. It also checks that a postponed
 * event shows its own row.
 */
package com.pelmevex.recordatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecWidgetProviderTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void widgetShowsSnoozedRowsAndDropsDoneOnes() throws Exception {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int wid = shadowOf(mgr).createWidget(RecWidgetProvider.class, R.layout.rec_widget);
        long now = System.currentTimeMillis();
        // With no data yet, the widget shows its empty-text string.
        assertEquals("Sin recordatorios", text(wid));

        AlarmScheduler.widgetSnooze(ctx, "r1", "Pagar luz", now + 3600000);
        // Only the part before the time is checked, because the time text depends on now.
        assertTrue(text(wid), text(wid).startsWith("🔔 Pagar luz · "));

        AlarmScheduler.widgetDone(ctx, "r1", "none");
        assertEquals("Sin recordatorios", text(wid));
        JSONObject ov = new JSONObject(ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
            .getString("rec_ov", "{}"));
        // Marking done also records hide for the reminder under rec_ov in CapacitorStorage.
        assertTrue(ov.getJSONObject("r1").getBoolean("hide"));

        AlarmScheduler.evSnooze(ctx, "evt_2", "Fiesta", null, now + 7200000);
        assertTrue(text(wid), text(wid).startsWith("🎉 Fiesta · Aplazado "));
    }

    /**
     * Reads the rendered TextView back through the shadow widget manager.
     */
    String text(int wid) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        return ((TextView) shadowOf(mgr).getViewFor(wid).findViewById(R.id.widget_list)).getText().toString();
    }
}
