/*
 * Holds one day's meter samples keyed by meter id and serializes them to and from JSON as a date
 * plus a readings map. The public constructor starts empty, to be filled with put. The private
 * Jackson creator rebuilds a saved file. Equality and hash code look only at the readings, not at
 * the date.
 */
package de.dortatia.mibasmserver.meters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.dortatia.mibasmserver.devices.MeterSample;
import de.dortatia.mibasmserver.util.JsonObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class MeterReadings {

    private final LocalDate localDate;

    /**
     * A HashMap, so the order of entries in toString and in the saved JSON is not sorted by meter
     * id.
     */
    private final Map<String, MeterSample> readings;

    public MeterReadings(LocalDate localDate) {
        this.localDate = localDate;
        this.readings = new HashMap<>();
    }

    @JsonCreator
    private MeterReadings(@JsonProperty("date") LocalDate localDate,
            @JsonProperty("readings") Map<String, MeterSample> readings) {
        // A file without a readings key is rejected here rather than leaving a null map that size,
        // get and put would fail on.
        Objects.requireNonNull(readings, "Readings map may not be null");
        this.localDate = localDate;
        this.readings = readings;
    }

    @JsonProperty("date")
    public LocalDate getLocalDate() {
        return localDate;
    }

    public int size() {
        return readings.size();
    }

    @JsonIgnore
    public boolean isEmpty() {
        return readings.isEmpty();
    }

    public boolean contains(String meterId) {
        return readings.containsKey(meterId);
    }

    public MeterSample get(String meterId) {
        return readings.get(meterId);
    }

    public void put(String meterId, MeterSample meterSample) {
        readings.put(meterId, meterSample);
    }

    /**
     * Returns the live key set of the map, so removing an id from it also removes that reading.
     */
    @JsonIgnore
    public Set<String> getMeterIds() {
        return readings.keySet();
    }

    /**
     * Private but annotated, so Jackson writes the map under "readings" while callers go through
     * get, put and getMeterIds.
     */
    @JsonProperty("readings")
    private Map<String, MeterSample> getReadings() {
        return readings;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        MeterReadings that = (MeterReadings) other;
        // Two objects for different dates that hold the same samples compare equal.
        return this.readings.equals(that.readings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(readings);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(localDate).append(':');
        for (Map.Entry<String, MeterSample> entry : readings.entrySet()) {
            sb.append(' ').append(entry.getKey()).append(':').append(entry.getValue());
        }
        return sb.toString();
    }

    public void save(OutputStream os) throws IOException {
        JsonObjectMapper.INSTANCE.writerWithDefaultPrettyPrinter().writeValue(os, this);
    }

    public static MeterReadings parse(InputStream is) throws IOException {
        return JsonObjectMapper.INSTANCE.readValue(is, MeterReadings.class);
    }
}
