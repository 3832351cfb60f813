/*
 * Mutable status of one meter: its description plus the last reading and the instant it was taken.
 */
package de.dortatia.mibasmserver.model;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import de.dortatia.mibasminterface.MeterDescription;

import java.time.Instant;

public class MeterStatus {
    private MeterDescription meterDescription;
    /**
     * A primitive double, so it reads 0.0 until set.
     */
    private double lastValue;
    private Instant timeOfLastValue;

    /**
     * Jackson writes the description's own properties at the top level, beside lastValue and
     * timeOfLastValue, instead of nesting them under a key.
     */
    @JsonUnwrapped
    public MeterDescription getMeterDescription() {
        return meterDescription;
    }

    public void setMeterDescription(MeterDescription meterDescription) {
        this.meterDescription = meterDescription;
    }

    public double getLastValue() {
        return lastValue;
    }

    public void setLastValue(double lastValue) {
        this.lastValue = lastValue;
    }

    public Instant getTimeOfLastValue() {
        return timeOfLastValue;
    }

    public void setTimeOfLastValue(Instant timeOfLastValue) {
        this.timeOfLastValue = timeOfLastValue;
    }
}
