/*
 * Owns every LoraDevice of one kind, keyed by device id, with its data files in a subdirectory of
 * the data directory. Construction creates that directory and creates a device for each data file
 * found, so devices with stored history exist before any new message. After that, devices are
 * created when their first message arrives. getDevices wraps each known sub-device in a cached
 * LoraSubDevice, and getDevice finds only wrappers that getDevices has already built.
 */
package de.dortatia.mibasmserver.lorawan;

import de.dortatia.mibasmserver.Options;
import de.dortatia.mibasmserver.devices.Device;
import de.dortatia.mibasmserver.devices.IDeviceManager;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

public abstract class LoraDeviceManager<T extends LoraDevice>
    implements IDeviceManager
{

  final Logger logger = LoggerFactory
      .getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

  private final File loraDir;

  private final ZoneId zoneId;

  private final boolean verboseDevices;

  /**
   * Keyed by the id from messages or from data file names; both sources must use the same id for
   * one device.
   */
  protected final Map<String, T> loraDevices = new HashMap<>();

  /**
   * Filled only by getDevices, keyed by "<deviceId>.<subDevice>".
   */
  private final Map<String, LoraSubDevice> deviceMap = new HashMap<>();

  public LoraDeviceManager(Options options, String dirName)
  {
    logger.debug("Initializing devices from {}", dirName);
    loraDir = new File(options.getDataDirectory(), dirName);
    zoneId = options.getZoneId();
    verboseDevices = options.isVerboseDevices();
    // Creates only the last directory level; an existing directory is left as is.
    loraDir.mkdir();
    readDeviceHistory();
  }

  public File getLoraDir()
  {
    return loraDir;
  }

  public ZoneId getZoneId()
  {
    return zoneId;
  }

  public Map<String, T> getLoraDevices()
  {
    return Collections.unmodifiableMap(loraDevices);
  }

  protected abstract T createDevice(String id);

  /**
   * Hands a message of the network server to its device, which is created on its first message.
   */
  protected void handleDeviceMessage(String deviceId, String eventType,
      JsonNode msg)
  {
    if (verboseDevices)
    {
      logger.info("LoRaWAN device {}: Message {}: {}", deviceId, eventType,
          msg);
    }
    loraDevices.computeIfAbsent(deviceId, this::createDevice)
        .handleMessage(eventType, msg);
  }

  private void readDeviceHistory()
  {
    String[] names = loraDir.list();
    if (names != null)
      for (String name : names)
      {
        // Only the leading year and month are fixed, so an id containing dashes is taken whole
        // from the rest of the name.
        Matcher matcher = LoraDevice.FILENAME_PATTERN.matcher(name);
        if (matcher.matches())
        {
          String id = matcher.group(1);
          // A device with several monthly files is created once, and its constructor loads its own
          // recent months.
          if (!loraDevices.containsKey(id))
          {
            logger.info("Creating device {} from file system", id);
            loraDevices.put(id, createDevice(id));
          }
        }
      }
  }

  @Override
  public List<Device> getDevices()
  {
    List<Device> result = new ArrayList<>();
    for (LoraDevice loraDevice : getLoraDevices().values())
    {
      for (String subDevice : loraDevice.getSubDevices())
      {
        String deviceId = LoraSubDevice.buildId(loraDevice, subDevice);
        result.add(deviceMap.computeIfAbsent(deviceId,
            s -> new LoraSubDevice(loraDevice, subDevice)));
      }
    }
    return result;
  }

  @Override
  public Device getDevice(String id)
  {
    // Returns null for a sub-device until getDevices has run after that sub-device first appeared.
    return deviceMap.get(id);
  }

}
