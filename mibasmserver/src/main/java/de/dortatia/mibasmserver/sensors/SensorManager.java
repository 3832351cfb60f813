/*
 * Builds sensor handlers from a JSON object whose keys are sensor names and whose values give a
 * device name and an optional unit. It also adds an optional outdoor temperature sensor and keeps
 * all handlers in a map by name. Every handler shares the same device lookup function.
 * getSensorStatusList turns the handlers into status records sorted by name, and the other getters
 * expose the handlers as a copy, as a single entry or as a read-only view.
 */
package de.dortatia.mibasmserver.sensors;

import de.dortatia.mibasmserver.devices.Device;
import de.dortatia.mibasmserver.devices.MeterSample;
import de.dortatia.mibasmserver.model.SensorStatus;
import de.dortatia.physexpression.PhysValue;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

public class SensorManager {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    private final Map<String, SensorHandler> sensorHandlers = new HashMap<>();
    private final Function<String, Device> deviceLookup;

    public SensorManager(JsonNode configuration, String outdoorTemperature, Function<String, Device> deviceLookup) {

        this.deviceLookup = deviceLookup;

        if (configuration != null) {
            for (Map.Entry<String, JsonNode> entry : configuration.properties()) {
                String name = entry.getKey();
                JsonNode description = entry.getValue();
                // A missing unit becomes the empty string, and the sensor is still added.
                String unit = description.get("unit") != null ? description.get("unit").asString() : "";
                // Without a device name the entry is skipped entirely, so no handler exists under
                // that sensor name.
                if (description.get("device") == null) {
                    logger.warn("Sensor {}: No device name given", name);
                    continue;
                }
                addSensorHandler(name, unit, description.get("device").asString());
            }
        }

        if (outdoorTemperature != null) {
            // Added last under a fixed name, so it replaces any configured sensor with the same
            // name.
            addSensorHandler("Außentemperatur", "°C", outdoorTemperature);
        }
    }

    public List<SensorStatus> getSensorStatusList() {
        try {
            // Sorting ignores case, so the names b, A and c come out as A, b, c.
            return getSensors().stream().sorted(Comparator.comparing(SensorHandler::getName, String::compareToIgnoreCase)).map(sensor -> {
                SensorStatus state = new SensorStatus();
                state.setName(sensor.getName());
                state.setUnit(sensor.getUnit());
                state.setDeviceName(sensor.getDeviceName());
                state.setActive(sensor.getValue().isPresent());
                if (sensor.getValue().isPresent()) {
                    MeterSample sample = sensor.getValue().get();
                    PhysValue physValue = sample.getValue();
                    if (physValue.isString()) {
                        state.setLastValue(physValue.getStringValue());
                    } else {
                        // Numbers get two decimals in the default locale: 21.456 becomes 21.46, or
                        // 21,46 under a German locale.
                        state.setLastValue(String.format("%1.2f", physValue.getValue()));
                    }
                    // A unit carried by the sample overrides the configured one, and an empty
                    // sample unit keeps the configured unit.
                    if (!physValue.getUnit().isEmpty()) {
                        state.setUnit(sample.getValue().getUnit());
                    }
                    state.setTimeOfLastValue(sample.getTimestamp());
                }
                return state;
            }).toList();
        } catch (Exception e) {
            // Any failure while collecting gives an empty list instead of a partial one.
            logger.error("Exception collecting sensors: {}", e, e);
            return Collections.EMPTY_LIST;
        }
    }

    public List<SensorHandler> getSensors() {
        // A fresh list in no fixed order, because the handlers are stored in a HashMap.
        return new ArrayList<>(sensorHandlers.values());
    }

    public SensorHandler getSensor(String name) {
        // Returns null for an unknown name.
        return sensorHandlers.get(name);
    }

    private void addSensorHandler(String name, String unit, String deviceName) {
        sensorHandlers.put(name, new SensorHandler(name, deviceName, unit, deviceLookup));
    }

    public Map<String, SensorHandler> getSensorHandlers() {
        return Collections.unmodifiableMap(sensorHandlers);
    }
}
