/*
 * Carries one sensor's status as plain data for the status list: its name and unit, the device it
 * reads, whether it is active, and its latest value with the time of that value.
 */
package de.dortatia.mibasmserver.model;

import java.time.Instant;

/**
 * Status of one sensor: its device, whether that delivers a value, and the last value.
 */
public class SensorStatus {
    private String name;
    private String unit;
    private String deviceName;
    /**
     * The tests show it false for a sensor whose device has sent nothing and true once an uplink
     * for it has arrived.
     */
    private boolean active;
    /**
     * Held as text rather than a number, so the tests match it by a prefix such as "1234".
     */
    private String lastValue;
    private Instant timeOfLastValue;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getLastValue() {
        return lastValue;
    }

    public void setLastValue(String lastValue) {
        this.lastValue = lastValue;
    }

    public Instant getTimeOfLastValue() {
        return timeOfLastValue;
    }

    public void setTimeOfLastValue(Instant timeOfLastValue) {
        this.timeOfLastValue = timeOfLastValue;
    }
}
