package com.pelmevex.recordatorios;

/** Decide si un aplazado local (rem_snz) sigue valiendo frente al next_at del servidor. */
public class SnoozeGuard {
    /** 1 = usar el aplazado local; 0 = descartarlo. */
    static int decide(String status, long serverAt, long snoozeAt, long now) {
        // Vencido hace más de 1 min (la gracia que scheduleAll da a los retrasados).
        if (snoozeAt < now - 60000) return 0;
        // El servidor ya movió el recordatorio hasta o más allá del aplazado.
        if ("active".equals(status) && serverAt >= snoozeAt) return 0;
        return 1;
    }
}
