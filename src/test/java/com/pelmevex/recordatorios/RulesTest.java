/*
 * Plain JUnit checks, with no Android runtime, for the limits of SnoozeGuard.decide and for
 * SyncEngine's ISO formatting and parsing.
 */
package com.pelmevex.recordatorios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RulesTest {
    @Test
    public void snoozeGuardKeepsOnlyPendingSnoozesTheServerHasNotPassed() {
        long now = 1_000_000_000L;
        assertEquals(1, SnoozeGuard.decide("active", now - 30000, now + 600000, now));
        // A snooze exactly one minute late is still kept; one millisecond later, on the next line,
        // it is dropped.
        assertEquals(1, SnoozeGuard.decide("active", now - 100000, now - 60000, now));
        assertEquals(0, SnoozeGuard.decide("active", now, now - 60001, now));
        // A server time equal to the snooze drops it, while a non-active status keeps the snooze
        // even when the server time is later.
        assertEquals(0, SnoozeGuard.decide("active", now + 600000, now + 600000, now));
        assertEquals(1, SnoozeGuard.decide("done", now + 900000, now + 600000, now));
    }

    @Test
    public void isoDatesRoundTripAndRejectOtherText() throws Exception {
        assertEquals("2026-12-16T17:00:00.000Z", SyncEngine.isoOf(1797440400000L));
        assertEquals(1797440400500L, SyncEngine.parseIso("2026-12-16T17:00:00.5Z"));
        // An offset of minus four hours gives the same instant as the Z form above.
        assertEquals(1797440400000L, SyncEngine.parseIso("2026-12-16T13:00:00-04:00"));
        for (String bad : new String[] {"2026-12-16 17:00", "2026-12-16T17:00:00", "2026-13-40T17:00:00Z"}) {
            try { SyncEngine.parseIso(bad); fail(bad); } catch (java.text.ParseException expected) { }
        }
    }
}
