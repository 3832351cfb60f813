/*
 * Holds one meter reading as an immutable timestamp and physical value, with Jackson mappings that
 * carry a sample in JSON as a numeric timestamp plus a value string. The string comes from the
 * value's toString and is read back through PhysValue.parse, so the two formats must stay
 * compatible for a JSON round trip to work.
 */
package de.dortatia.mibasmserver.devices;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.dortatia.physexpression.PhysValue;

import java.time.Instant;
import java.util.Objects;

/**
 * Measured value from a meter.
 */
public class MeterSample {

    private final Instant timestamp;
    private final PhysValue value;

    public MeterSample(Instant timestamp, PhysValue value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    public MeterSample(Instant timestamp, double value, String unit) {
        this(timestamp, new PhysValue(value, unit));
    }

    /**
     * Jackson uses this constructor when reading JSON; the value text is parsed into a PhysValue
     * before delegating.
     */
    @JsonCreator
    public MeterSample(@JsonProperty(value = "timestamp") Instant timestamp,
                       @JsonProperty(value = "value") String value) {
        this(timestamp, PhysValue.parse(value));
    }

    @JsonFormat(shape = JsonFormat.Shape.NUMBER)
    public Instant getTimestamp() {
        return timestamp;
    }

    /**
     * Hidden from JSON so the value appears only once, as the string from getValueString.
     */
    @JsonIgnore
    public PhysValue getValue() {
        return value;
    }

    @JsonProperty(value = "value")
    private String getValueString() {
        return value.toString();
    }

    @Override
    public String toString() {
        return "MeterSample{" +
                "timestamp=" + timestamp +
                ", value=" + value +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MeterSample that = (MeterSample) o;
        return value.equals(that.value) && timestamp.equals(that.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, value);
    }
}
