/*
 * Binds a named sensor with a unit to a device that a lookup function finds by name. The device is
 * resolved lazily, and the lookup is retried on each access until it succeeds. Reads of values and
 * history go to the device once it is found and give empty results before that. Listeners are kept
 * in a list so that any added before the device is found are registered with it when the lookup
 * first succeeds.
 */
package de.dortatia.mibasmserver.sensors;

import de.dortatia.mibasmserver.devices.Device;
import de.dortatia.mibasmserver.devices.MeterSample;

import java.lang.invoke.MethodHandles;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorHandler {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    private final String name;
    private final String deviceName;
    private final String unit;
    private final Function<String, Device> deviceLookup;
    private final List<Consumer<MeterSample>> listeners = new ArrayList<>();
    private Device device;

    public SensorHandler(String name, String deviceName, String unit, Function<String, Device> deviceLookup) {
        this.name = name;
        this.deviceName = deviceName;
        this.unit = unit;
        this.deviceLookup = deviceLookup;
        // Tries the lookup at once. A failure here is not an error, because each later read tries
        // again.
        getDevice();
    }

    public String getName() {
        return name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getUnit() {
        return unit;
    }

    public Optional<MeterSample> getValue() {
        Optional<Device> device = getDevice();
        if (device.isPresent()) {
            return device.get().getValue();
        } else {
            return Optional.empty();
        }
    }

    public List<MeterSample> getHistory(Instant start, Instant end) {
        Optional<Device> device = getDevice();
        if (device.isPresent()) {
            return device.get().getHistory(start, end);
        } else {
            return Collections.EMPTY_LIST;
        }
    }

    public void addListener(Consumer<MeterSample> listener) {
        // If the device is not resolved yet, the listener is only stored, and getDevice registers
        // it later.
        if (device != null) {
            try {
                device.addListener(listener);
            } catch (UnsupportedOperationException e) {
                logger.error("Device for sensor {} doesn't support change events", name);
            }
        }
        listeners.add(listener);
    }

    private synchronized Optional<Device> getDevice() {
        if (device == null) {
            device = deviceLookup.apply(deviceName);
            try {
                // When the lookup returned null, the bound method reference throws a
                // NullPointerException. The catch absorbs it and leaves device null, so the next
                // call tries again.
                listeners.forEach(device::addListener);
            } catch (Exception e) {
                // device may be missing or not support change events
            }
        }
        return Optional.ofNullable(device);
    }
}
