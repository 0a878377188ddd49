package com.pelmevex.recordatorios;

import android.content.Context;
import android.content.SharedPreferences;

/** Acceso a las preferencias propias de la app (aparte de CapacitorStorage y del espejo rec_dp). */
public class RecApi {
    static final String PREFS = "rec_api";

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
