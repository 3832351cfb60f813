package de.dortatia.mibasmserver.devices;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * A device connected to the system that provides a current value.
 */
public interface Device {

    /**
     * Returns the unique device id.
     *
     * @return device id.
     */
    String getId();

    /**
     * Returns the device type.
     *
     * @return device type.
     */
    DeviceType getType();

    /**
     * Returns the last received measurement.
     *
     * @return last received measurement.
     */
    Optional<MeterSample> getValue();

    /**
     * Whether the device supports previous values that can be queried
     *
     * @return True if previous values can be retrieved.
     */
    boolean hasHistory();

    /**
     * Returns previous values.
     *
     * @param from from timestamp
     * @param to   to timestamp
     * @return a list of previous values
     */
    List<MeterSample> getHistory(Instant from, Instant to);

    /**
     * Adds a listener that is informed about new measurements.
     * This is not supported by all devices.
     *
     * @param listener listener
     * @throws UnsupportedOperationException if adding listeners is not supported
     */
    void addListener(Consumer<MeterSample> listener) throws UnsupportedOperationException;

    /**
     * Removes a measurement listener.
     *
     * @param listener listener
     */
    void removeListener(Consumer<MeterSample> listener);
}
