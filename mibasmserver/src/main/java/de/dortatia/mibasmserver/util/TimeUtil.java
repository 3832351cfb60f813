/*
 * Computes local day and month boundaries as Instants and splits or averages time-stamped samples
 * by local day. The one-argument overloads use a static zone that starts as the system default;
 * setZoneId replaces it for every later call in the process. Next and previous boundaries are
 * found by stepping from a start boundary into the neighbouring period and truncating again. The
 * step lands inside that period for days of 23 or 25 hours and for months of 28 to 31 days.
 */
package de.dortatia.mibasmserver.util;

import de.dortatia.mibasmserver.devices.MeterSample;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Date and time utilities.
 */
public class TimeUtil {

    /**
     * Zone used by every overload that takes no zone argument.
     */
    private static ZoneId zoneId = ZoneId.systemDefault();

    /**
     * Disable instantiation
     */
    private TimeUtil() {
    }

    public static void setZoneId(ZoneId zoneId) {
        TimeUtil.zoneId = zoneId;
    }

    public static Instant startOfLocalDay(Instant instant) {
        return startOfLocalDay(instant, zoneId);
    }

    public static Instant startOfLocalDay(Instant instant, ZoneId zoneId) {
        LocalDate localDate = LocalDate.ofInstant(instant, zoneId);
        // Midnight of the local date, converted with the zone offset that applies at that local
        // time.
        LocalDateTime midnight = LocalDateTime.of(localDate.getYear(), localDate.getMonth(), localDate.getDayOfMonth(), 0, 0);
        return midnight.toInstant(zoneId.getRules().getOffset(midnight));
    }

    public static Instant startOfNextLocalDay(Instant instant) {
        return startOfNextLocalDay(instant, zoneId);
    }

    public static Instant startOfNextLocalDay(Instant instant, ZoneId zoneId) {
        // 36 hours after a day start is inside the next day even after a 23- or 25-hour day (about
        // 13:00 or 11:00 local), and truncating that instant gives the next day's start.
        return startOfLocalDay(startOfLocalDay(instant, zoneId).plus(36, ChronoUnit.HOURS),
                zoneId);
    }

    public static Instant startOfPreviousLocalDay(Instant instant) {
        return startOfPreviousLocalDay(instant, zoneId);
    }

    public static Instant startOfPreviousLocalDay(Instant instant, ZoneId zoneId) {
        // 12 hours before a day start falls around noon of the previous day, whose start is then
        // taken.
        return startOfLocalDay(startOfLocalDay(instant, zoneId).minus(12, ChronoUnit.HOURS),
                zoneId);
    }

    public static Instant startOfLocalMonth(Instant instant) {
        return startOfLocalMonth(instant, zoneId);
    }

    public static Instant startOfLocalMonth(Instant instant, ZoneId zoneId) {
        LocalDate localDate = LocalDate.ofInstant(instant, zoneId);
        LocalDateTime midnight = LocalDateTime.of(localDate.getYear(), localDate.getMonth(), 1, 0, 0);
        return midnight.toInstant(zoneId.getRules().getOffset(midnight));
    }

    public static Instant startOfNextLocalMonth(Instant instant) {
        return startOfNextLocalMonth(instant, zoneId);
    }

    public static Instant startOfNextLocalMonth(Instant instant, ZoneId zoneId) {
        // 36 days after the 1st is past the end of any month of at most 31 days, yet before the
        // end of the following month of at least 28 days. Example: 1 Jan plus 36 days is 6 Feb,
        // which truncates to 1 Feb.
        return startOfLocalMonth(startOfLocalMonth(instant, zoneId).plus(36, ChronoUnit.DAYS),
                zoneId);
    }

    public static Instant startOfPreviousLocalMonth(Instant instant) {
        return startOfPreviousLocalMonth(instant, zoneId);
    }

    public static Instant startOfPreviousLocalMonth(Instant instant, ZoneId zoneId) {
        // Five days before the 1st always lies in the previous month; for example 1 Mar minus 5
        // days is 24 Feb, which truncates to 1 Feb.
        return startOfLocalMonth(startOfLocalMonth(instant, zoneId).minus(5, ChronoUnit.DAYS),
                zoneId);
    }

    /**
     * Splits a time-sorted list into one sub-list per consecutive local day, starting at the first
     * sample's day. A day without samples between two populated days yields an empty list; samples
     * on Monday and Wednesday give [Monday's, [], Wednesday's]. A sample earlier than the current
     * day start raises IllegalArgumentException, which catches unsorted input.
     */
    public static <T> List<List<T>> splitByLocalDays(List<T> samples, Function<T, Instant> instantGetter) {
        if (samples.isEmpty()) {
            return Collections.emptyList();
        }
        List<List<T>> result = new ArrayList<>();
        List<T> part = new ArrayList<>();
        Instant intervalStart = TimeUtil.startOfLocalDay(instantGetter.apply(samples.get(0)));
        Instant intervalEnd = TimeUtil.startOfNextLocalDay(intervalStart);
        for (T t : samples) {
            Instant instant = instantGetter.apply(t);
            if (instant.isBefore(intervalStart)) {
                throw new IllegalArgumentException("splitByTimeInterval list not sorted or time before start time");
            }
            // A loop rather than a single check, so that one sample can skip several empty days,
            // each of which is emitted as an empty list.
            while (!instant.isBefore(intervalEnd)) {
                result.add(part);
                part = new ArrayList<>();
                intervalStart = intervalEnd;
                intervalEnd = TimeUtil.startOfNextLocalDay(intervalStart);
            }
            part.add(t);
        }
        if (!part.isEmpty()) {
            result.add(part);
        }
        return result;
    }
    
    /**
     * @param samples date-sorted list of measurements
     * @return the mean over the day for the meter samples
     */
    public static MeterSample localDayMean(List<MeterSample> samples) {
        if (samples.isEmpty()) {
            // Empty input gives a placeholder sample at the epoch with value NaN and an empty
            // unit.
            return new MeterSample(Instant.EPOCH, Double.NaN, "");
        }
        // The day is taken from the first sample, which is why the list must be sorted.
        Instant startOfDay = TimeUtil.startOfLocalDay(samples.get(0).getTimestamp());
        Instant startOfNextDay = TimeUtil.startOfNextLocalDay(startOfDay);
        return computeMean(startOfDay, startOfNextDay, samples);
    }

    /**
     * Computes a time-weighted mean. Each sample's value holds from the midpoint with its
     * predecessor to the midpoint with its successor; the first sample starts at startTime and the
     * last runs until endTime, and the integral is divided by the interval length. Example: a
     * 24-hour day with 10 at 06:00 and 20 at 18:00 splits at 12:00, giving (10×12h + 20×12h)/24h =
     * 15. The result is stamped with startTime and the first sample's unit.
     */
    private static MeterSample computeMean(Instant startTime, Instant endTime, List<MeterSample> samples) {
        if (samples.isEmpty()) {
            return new MeterSample(Instant.EPOCH, Double.NaN, "");
        }
        long intervalStartNanos = 0;    // at start the mean is the first sample anyhow
        double temperatureIntegral = 0;
        // For all but the last sample
        for (int i = 1; i < samples.size(); i++) {
            MeterSample s1 = samples.get(i - 1);
            MeterSample s2 = samples.get(i);
            long s1Nanos = startTime.until(s1.getTimestamp(), ChronoUnit.NANOS);
            long s2Nanos = startTime.until(s2.getTimestamp(), ChronoUnit.NANOS);
            long nextIntervalStartNanos = (s1Nanos + s2Nanos) / 2;
            temperatureIntegral += s1.getValue().getValue() * (nextIntervalStartNanos - intervalStartNanos);
            intervalStartNanos = nextIntervalStartNanos;    // dropping half nanos
        }
        long dayEndNanos = startTime.until(endTime, ChronoUnit.NANOS);
        // Integrate on the last interval
        MeterSample lastSample = samples.get(samples.size() - 1);
        temperatureIntegral += lastSample.getValue().getValue() * (dayEndNanos - intervalStartNanos);
        double mean = temperatureIntegral / dayEndNanos;
        return new MeterSample(startTime, mean, samples.get(0).getValue().getUnit());
    }
}
