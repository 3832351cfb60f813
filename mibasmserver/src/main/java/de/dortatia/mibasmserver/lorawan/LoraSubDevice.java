/*
 * Presents one reading name of a LoraDevice as a generic Device, passing each call to the parent
 * with that name. Its id "<deviceId>.<subDevice>" is the form that LoraDevice.normalizeSubDevice
 * strips back to the bare name for listeners.
 */
package de.dortatia.mibasmserver.lorawan;

import de.dortatia.mibasmserver.devices.Device;
import de.dortatia.mibasmserver.devices.DeviceType;
import de.dortatia.mibasmserver.devices.MeterSample;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public class LoraSubDevice implements Device
{

  private final LoraDevice device;

  private final String subDevice;

  public LoraSubDevice(LoraDevice device, String subDevice)
  {
    this.device = device;
    this.subDevice = subDevice;
  }

  @Override
  public String getId()
  {
    return buildId(device, subDevice);
  }

  @Override
  public DeviceType getType()
  {
    return DeviceType.UNKNOWN;
  }

  @Override
  public Optional<MeterSample> getValue()
  {
    // The newest buffered value at the current time.
    return device.getValue(subDevice);
  }

  @Override
  public boolean hasHistory()
  {
    // True because the parent answers ranges from its buffer or, for earlier starts, from its
    // monthly files.
    return true;
  }

  @Override
  public List<MeterSample> getHistory(Instant start, Instant end)
  {
    return device.getHistory(subDevice, start, end);
  }

  @Override
  public void addListener(Consumer<MeterSample> listener)
  {
    // Passes the full id; the parent strips the device prefix, so add and remove hit the same
    // entry.
    device.addListener(getId(), listener);
  }

  @Override
  public void removeListener(Consumer<MeterSample> listener)
  {
    device.removeListener(getId(), listener);
  }

  /**
   * Also used by LoraDeviceManager as the deviceMap key, so getId matches getDevice lookups.
   */
  static String buildId(LoraDevice device, String subDevice)
  {
    return device.getDeviceId() + "." + subDevice;
  }

}
