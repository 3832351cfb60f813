/*
 * Wraps a LoRa device and shapes its JSON status. Jackson reads the device's id, EUI, payload
 * count, sub-devices and last message and payload data through private getters marked with
 * @JsonProperty, in the order their indexes give, while the device object itself is ignored.
 * Callers set the meter names that use the device and the inactive and battery flags here.
 * Equality and hashing follow the device id alone, so a loraDevice must be set before these
 * getters, equals or hashCode run.
 */
package de.dortatia.mibasmserver.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.dortatia.mibasmserver.lorawan.LoraDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import tools.jackson.databind.JsonNode;

public class LoraDeviceStatus {

    private LoraDevice loraDevice;
    /**
     * Filled only through addUsingMeterName; duplicates are kept, in the order they were added.
     */
    private final List<String> usingMeterNames = new ArrayList<>();
    private boolean inactive;
    private boolean batteryLow;

    @JsonIgnore
    public LoraDevice getLoraDevice() {
        return loraDevice;
    }

    public void setLoraDevice(LoraDevice loraDevice) {
        this.loraDevice = loraDevice;
    }

    @JsonProperty(value="deviceId", index = 1)
    private String getLoraDeviceId() {
        return loraDevice.getDeviceId();
    }

    /**
     * The devEui key is left out of the JSON when the device returns null for it.
     */
    @JsonProperty(value="devEui", index = 2)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String getLoraDevEui() {
        return loraDevice.getDevEui();
    }

    public void addUsingMeterName(String meterName) {
        usingMeterNames.add(meterName);
    }

    @JsonProperty(index = 3)
    public List<String> getUsingMeterNames() {
        // Returns a read-only view, so callers see later additions but cannot change the list
        // themselves.
        return Collections.unmodifiableList(usingMeterNames);
    }

    @JsonProperty(value="payloadCount", index = 4)
    private int getLoraPayloadCount() {
        return loraDevice.getHistory().size();
    }

    @JsonProperty(value="subDevices", index = 5)
    private Set<String> getLoraSubDevices() {
        return loraDevice.getSubDevices();
    }

    @JsonProperty(value="timeOfLastMessage", index = 6)
    private String getLoraTimeOfLastMessage() {
        // Objects.toString with a null default keeps a missing time as JSON null instead of the
        // text "null"; otherwise the value's own toString is used.
        return Objects.toString(loraDevice.getTimeOfLastMessage(), null);
    }

    @JsonProperty(value="eventTypeOfLastMessage", index = 7)
    private String getLoraEventTypeOfLastMessage() {
        return loraDevice.getEventTypeOfLastMessage();
    }

    @JsonProperty(value="timeOfLastPayload", index = 8)
    private String getLoraTimeOfLastPayload() {
        return Objects.toString(loraDevice.getTimeOfLastPayload(), null);
    }

    @JsonProperty(value="lastPayload", index = 9)
    private JsonNode getLoraLastPayload() {
        return loraDevice.getLastPayload();
    }

    @JsonProperty(index = 10)
    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    @JsonProperty(index = 11)
    public boolean isBatteryLow() {
        return batteryLow;
    }

    public void setBatteryLow(boolean batteryLow) {
        this.batteryLow = batteryLow;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LoraDeviceStatus that = (LoraDeviceStatus) o;
        // Two statuses are equal when their devices share an id, even if their flags or meter
        // names differ.
        return loraDevice.getDeviceId().equals(that.loraDevice.getDeviceId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(loraDevice.getDeviceId());
    }
}
