package de.dortatia.mibasmserver.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class StatusMonitorTest {

    private static long minutesAt(int hour, int minute, int second) {
        ZonedDateTime now = ZonedDateTime.of(2026, 12, 17, hour, minute, second, 0, ZoneId.of("Europe/Berlin"));
        return StatusMonitor.minutesToNextCheck(now, LocalTime.MIDNIGHT);
    }

    @Test
    void nextCheckAtMidnightIsAlwaysAhead() {
        assertEquals(23 * 60 + 42, minutesAt(0, 18, 0));
        assertEquals(10, minutesAt(23, 50, 0));
        // A run fired early by the truncated delay schedules the next day's check, not the same one again.
        assertEquals(24 * 60, minutesAt(23, 59, 30));
    }
}
