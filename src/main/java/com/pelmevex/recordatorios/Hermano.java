package com.pelmevex.recordatorios;

import android.content.Context;

import java.util.HashSet;

import org.json.JSONArray;

/** Quita los items repetidos (mismo id que uno anterior), conservando el orden. */
public class Hermano {
    static JSONArray filtrar(Context ctx, JSONArray items) {
        try {
            HashSet<String> seen = new HashSet<String>();
            JSONArray out = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                if (seen.add(items.getJSONObject(i).optString("id"))) out.put(items.get(i));
            }
            return out;
        } catch (Exception e) { return items; }
    }
}
