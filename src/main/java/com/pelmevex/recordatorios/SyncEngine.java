package com.pelmevex.recordatorios;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fechas ISO-8601 tal como las guarda el servidor en next_at. */
public class SyncEngine {
    private static final Pattern ISO = Pattern.compile(
        "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:\\d{2})");

    /** UTC con milisegundos y Z, p. ej. 2026-12-16T17:00:00.000Z (ordena como texto). */
    static String isoOf(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** Epoch ms de un instante con Z o ±hh:mm, con o sin fracción; lanza ante cualquier otra cosa. */
    static long parseIso(String s) throws ParseException {
        Matcher m = ISO.matcher(s);
        if (!m.matches()) throw new ParseException("fecha ISO inválida: " + s, 0);
        // La fracción se lleva a milisegundos: ".5" son 500 ms y ".123456" son 123 ms.
        String frac = ((m.group(2) == null ? "" : m.group(2)) + "000").substring(0, 3);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        f.setLenient(false);
        return f.parse(m.group(1) + "." + frac + m.group(3)).getTime();
    }
}
