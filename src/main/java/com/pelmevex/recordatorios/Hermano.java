package com.pelmevex.recordatorios;

import android.content.Context;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Quita los items repetidos (mismo id que uno anterior) y los que no son objetos, conservando el orden. */
public class Hermano {
    static JSONArray filtrar(Context ctx, JSONArray items) {
        HashSet<String> seen = new HashSet<String>();
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o != null && seen.add(o.optString("id"))) out.put(o);
        }
        return out;
    }
}
