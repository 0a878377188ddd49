/*
 * Sends the armed-alarm acknowledgements as one JSON POST to <base>/ack, where base is the api_url
 * string read from RecApi.prefs. The request runs on a new thread, so the caller returns at once,
 * and any network or I/O failure is swallowed.
 */
package com.pelmevex.recordatorios;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/** Envía al servidor (api_url en RecApi.prefs) los ACKs "<id>|<fireAt>" de las alarmas armadas. */
public class Ack {
    static final String API_KEY = "api_url";

    /**
     * Does nothing when acks is null or empty or when no api_url is stored, because the stored
     * value then reads as an empty string.
     */
    static void send(Context ctx, final JSONArray acks) {
        final String base = RecApi.prefs(ctx).getString(API_KEY, "");
        if (acks == null || acks.length() == 0 || base.isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try { // best-effort: sin reintentos
                    HttpURLConnection c = (HttpURLConnection) new URL(base + "/ack").openConnection();
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(10000);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream os = c.getOutputStream();
                    os.write(acks.toString().getBytes("UTF-8"));
                    os.close();
                    // Asking for the response code waits for the server's reply before
                    // disconnecting, but the code itself is not checked.
                    c.getResponseCode();
                    c.disconnect();
                } catch (Exception ignored) {}
            }
        }).start();
    }
}
