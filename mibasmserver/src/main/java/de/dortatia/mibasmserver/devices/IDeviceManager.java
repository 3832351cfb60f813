package de.dortatia.mibasmserver.devices;

import java.util.List;

/**
 * A manager holding some devices.
 */
public interface IDeviceManager {
    List<Device> getDevices();

    /**
     * DeviceManager treats null as "no device with this id" and then asks the next manager.
     */
    Device getDevice(String id);
}
