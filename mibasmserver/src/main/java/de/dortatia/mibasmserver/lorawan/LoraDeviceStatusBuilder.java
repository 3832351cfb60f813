/*
 * Builds display status for a LoRaWAN device from its in-memory history. It finds the meters and
 * sensors that refer to the device, judges whether the device looks inactive or low on battery,
 * and lists the latest value per sub-device and the received messages. History is walked newest
 * first, so the first hit is the latest. Apart from the house description and sensor list given at
 * construction, no state is kept.
 */
package de.dortatia.mibasmserver.lorawan;

import de.dortatia.mibasminterface.HouseDescription;
import de.dortatia.mibasminterface.MeterDescription;
import de.dortatia.mibasmserver.model.DeviceMessage;
import de.dortatia.mibasmserver.model.LoraDeviceStatus;
import de.dortatia.mibasmserver.model.LoraSubDeviceStatus;
import de.dortatia.mibasmserver.sensors.SensorHandler;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;

public class LoraDeviceStatusBuilder
{

  private final HouseDescription houseDescription;

  private final List<SensorHandler> sensors;

  public LoraDeviceStatusBuilder(HouseDescription houseDescription,
      List<SensorHandler> sensors)
  {
    this.houseDescription = houseDescription;
    this.sensors = sensors;
  }

  public LoraDeviceStatus buildStatus(LoraDevice loraDevice)
  {
    LoraDeviceStatus result = new LoraDeviceStatus();
    result.setLoraDevice(loraDevice);
    // A missing house description only skips meter matching; sensors are still checked.
    if (houseDescription != null)
    {
      for (Map.Entry<String, MeterDescription> entry : houseDescription
          .getMeterDescriptions().entrySet())
      {
        // Matches by prefix, so hardware ids of the form "<deviceId>.<subDevice>" count as using
        // this device.
        if (entry.getValue().getHardwareId()
            .startsWith(loraDevice.getDeviceId()))
        {
          result.addUsingMeterName(entry.getValue().getName());
        }
      }
    }
    for (SensorHandler sensor : sensors)
    {
      if (sensor.getDeviceName().startsWith(loraDevice.getDeviceId()))
      {
        result.addUsingMeterName(sensor.getName());
      }
    }
    result.setInactive(evaluateInactivity(loraDevice));
    result.setBatteryLow(evaluateBatteryLow(loraDevice));
    return result;
  }

  /**
   * Walking newest to oldest, the first time a name appears gives its latest value. The walk stops
   * once every known sub-device is found. A known name no longer in the buffer means the whole
   * history is walked. The result is sorted by name.
   */
  public List<LoraSubDeviceStatus> buildSubDeviceList(LoraDevice loraDevice)
  {
    Map<String, LoraSubDeviceStatus> subDeviceMap = new HashMap<>();
    List<LoraPayload> history = loraDevice.getHistory();
    ListIterator<LoraPayload> li = history.listIterator(history.size());
    while (li.hasPrevious())
    {
      LoraPayload loraPayload = li.previous();
      for (Map.Entry<String, JsonNode> entry : loraPayload.getPayload()
          .properties())
      {
        if (!subDeviceMap.containsKey(entry.getKey()))
        {
          LoraSubDeviceStatus subDeviceStatus = new LoraSubDeviceStatus();
          subDeviceStatus.setSubDeviceName(entry.getKey());
          subDeviceStatus.setTimeOfLastValue(loraPayload.getReceivedAt());
          subDeviceStatus.setLastValue(entry.getValue().asString());
          subDeviceMap.put(entry.getKey(), subDeviceStatus);
        }
      }
      if (subDeviceMap.size() == loraDevice.getSubDevices().size())
      {
        break;
      }
    }
    List<LoraSubDeviceStatus> result = new ArrayList<>(subDeviceMap.values());
    result.sort(Comparator.comparing(LoraSubDeviceStatus::getSubDeviceName));
    return result;
  }

  /**
   * Newest first. A null subDeviceName lists whole payloads; otherwise only payloads with a
   * non-null value for that sub-device are listed, showing just that value.
   */
  public List<DeviceMessage> buildMessageList(LoraDevice loraDevice,
      String subDeviceName)
  {
    List<DeviceMessage> result = new ArrayList<>();
    List<LoraPayload> history = loraDevice.getHistory();
    ListIterator<LoraPayload> li = history.listIterator(history.size());
    while (li.hasPrevious())
    {
      LoraPayload loraPayload = li.previous();
      String message = null;
      if (subDeviceName == null)
      {
        message = loraPayload.getPayload().toString();
      }
      else if (loraPayload.getPayload().hasNonNull(subDeviceName))
      {
        message = loraPayload.getPayload().get(subDeviceName).toString();
      }
      if (message != null)
      {
        DeviceMessage deviceMessage = new DeviceMessage();
        deviceMessage.setTimestamp(loraPayload.getReceivedAt());
        deviceMessage.setMessage(message);
        result.add(deviceMessage);
      }
    }
    return result;
  }

  /**
   * An empty history counts as inactive. Otherwise the allowed silence is the average gap times
   * about four, clamped between 4 hours (14400 s) and 48 hours (172800 s).
   */
  private boolean evaluateInactivity(LoraDevice loraDevice)
  {
    List<LoraPayload> history = loraDevice.getHistory();
    if (history.isEmpty())
    {
      return true;
    }
    Instant firstTimestamp = history.get(0).getReceivedAt();
    Instant lastTimestamp = history.get(history.size() - 1).getReceivedAt();
    if (ChronoUnit.HOURS.between(lastTimestamp, Instant.now()) > 48)
    {
      // If no messages have been received for 48 hours, do not expect the
      // device to send any new data
      return false;
    }
    if (history.size() < 10)
    {
      // the first values after installation may be irregular, so require some
      // history before using avarage
      return false;
    }
    // Example: 100 records spanning 99 hours (356400 s) give 356400 / (100 / 4) = 14256 s, raised
    // to the 14400 s floor. History size is at least 10 here, so the integer divisor is at least
    // 2.
    long maxWaitTime = ChronoUnit.SECONDS.between(firstTimestamp,
        lastTimestamp) / (history.size() / 4);
    maxWaitTime = Math.min(maxWaitTime, 172800);
    maxWaitTime = Math.max(maxWaitTime, 14400);
    return ChronoUnit.SECONDS.between(lastTimestamp, Instant.now()) > maxWaitTime;
  }

  /**
   * Matches the whole value case-insensitively, such as "batlow", "bat_low" or "Battery-Low".
   */
  private final static Pattern BATTERY_LOW_PATTERN = Pattern.compile(
      "bat(?:tery)?[_-]?low",
      Pattern.CASE_INSENSITIVE);

  /**
   * The first available source decides: a "battery-low" or "batteryLow" boolean, then a "battery"
   * level below 20, then a "status" text matching BATTERY_LOW_PATTERN. With none of them the
   * result is false.
   */
  private boolean evaluateBatteryLow(LoraDevice loraDevice)
  {
    Optional<Boolean> result = checkBooleanSubdevice(loraDevice, "battery-low");
    if (result.isEmpty())
    {
      result = checkBooleanSubdevice(loraDevice, "batteryLow");
    }
    if (result.isEmpty() && loraDevice.getSubDevices().contains("battery"))
    {
      result = loraDevice.searchSubdeviceValue("battery", Instant.now())
          .map(x -> x.asInt() < 20);
    }
    if (result.isEmpty() && loraDevice.getSubDevices().contains("status"))
    {
      result = loraDevice.searchSubdeviceValue("status", Instant.now())
          .map(
              x -> BATTERY_LOW_PATTERN
                  .matcher(x.asString()).matches());
    }
    return result.orElse(false);
  }

  /**
   * Empty unless the name was ever seen. The value comes from the newest buffered payload holding
   * it.
   */
  private Optional<Boolean> checkBooleanSubdevice(LoraDevice loraDevice,
      String name)
  {
    if (loraDevice.getSubDevices().contains(name))
    {
      return loraDevice.searchSubdeviceValue(name, Instant.now())
          .map(JsonNode::asBoolean);
    }
    else
    {
      return Optional.empty();
    }
  }

}
