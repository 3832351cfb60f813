/*
 * Plain mutable holder for one sub-device's status: its name, its last value kept as text rather
 * than a number, and the instant of that value. Every field stays null until its setter runs.
 */
package de.dortatia.mibasmserver.model;

import java.time.Instant;

public class LoraSubDeviceStatus {
    private String subDeviceName;
    /**
     * Held as a String, so any value format can be carried without conversion.
     */
    private String lastValue;
    private Instant timeOfLastValue;

    public String getSubDeviceName() {
        return subDeviceName;
    }

    public void setSubDeviceName(String subDeviceName) {
        this.subDeviceName = subDeviceName;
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
