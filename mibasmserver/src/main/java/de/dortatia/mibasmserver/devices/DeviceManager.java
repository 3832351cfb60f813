/*
 * Merges the devices of several registered IDeviceManager instances behind the same interface, so
 * callers can query one object instead of each source. Managers are consulted in the order they
 * were added, both when listing all devices and when searching for one by id.
 */
package de.dortatia.mibasmserver.devices;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines the devices of several device managers.
 */
public class DeviceManager implements IDeviceManager {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());
    private final List<IDeviceManager> deviceManagers = new ArrayList<>();

    public void addDeviceManager(IDeviceManager deviceManager) {
        deviceManagers.add(deviceManager);
    }

    @Override
    public synchronized List<Device> getDevices() {
        List<Device> devices = new ArrayList<>();
        for (IDeviceManager deviceManager : deviceManagers) {
            devices.addAll(deviceManager.getDevices());
        }
        return devices;
    }

    /**
     * Returns the match from the earliest-added manager that knows the id, or null if no manager
     * returns one.
     */
    @Override
    public Device getDevice(String id) {
        getDevices();
        for (IDeviceManager deviceManager : deviceManagers) {
            Device device = deviceManager.getDevice(id);
            if (device != null) {
                return device;
            }
        }
        return null;
    }
}
