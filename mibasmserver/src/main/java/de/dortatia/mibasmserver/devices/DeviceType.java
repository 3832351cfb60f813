package de.dortatia.mibasmserver.devices;

/**
 * Type of a device.
 */
public enum DeviceType {
    UNKNOWN
}
