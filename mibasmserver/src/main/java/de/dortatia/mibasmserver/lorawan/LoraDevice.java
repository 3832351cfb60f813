/*
 * Keeps the state of one LoRaWAN device: a rolling in-memory history of decoded uplink payloads,
 * saved as JSON lines in one file per month, plus callbacks per sub-device. The constructor loads
 * the previous and current month's files. handleMessage receives network server events, and the
 * subclass's decodedMessage turns uplinks into a LoraPayload. handlePayload then adds it to
 * history, appends it to the file and notifies listeners. Sub-devices are the property names of
 * payload readings, and buildSample turns one reading into a MeterSample. Range queries use the
 * buffer, or reread the monthly files when the range starts before the oldest buffered record.
 */
package de.dortatia.mibasmserver.lorawan;

import de.dortatia.mibasmserver.devices.MeterSample;
import de.dortatia.physexpression.PhysValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;

public abstract class LoraDevice
{

  /**
   * Callbacks for one sub-device, keyed by identity: two distinct but equal callbacks are both
   * kept, and registering the same instance twice keeps it once. Only the keys are read.
   */
  private class Listeners
  {

    private final Map<Consumer<MeterSample>, Integer> listeners = Collections
        .synchronizedMap(new IdentityHashMap<>());

    private void add(Consumer<MeterSample> callback)
    {
      listeners.put(callback, 1);
    }

    private void remove(Consumer<MeterSample> callback)
    {
      listeners.remove(callback);
    }

    /**
     * Each callback's exception is caught and logged, so one failing listener does not stop the
     * rest from being called.
     */
    private void trigger(MeterSample meterSample)
    {
      listeners.keySet().forEach(c -> {
        try
        {
          c.accept(meterSample);
        }
        catch (Exception e)
        {
          logger.warn("Exception thrown by LoRaWAN device listener: {}", e, e);
        }
      });
    }

  }

  private final String deviceId;

  private String devEui;

  private final File loraDir;

  private final ZoneId zoneId;

  /**
   * Oldest first, in order of addition, and capped at HISTORY_SIZE by addToHistory.
   */
  private final List<LoraPayload> history = new ArrayList<>();

  /**
   * Set on every event, control messages included; null until the first message after
   * construction.
   */
  private Instant timeOfLastMessage = null;

  private String eventTypeOfLastMessage = null;

  /**
   * Every reading name seen in any payload added to history; names are never removed, even after
   * their payloads leave the buffer.
   */
  private final Set<String> subDevices = new HashSet<>();

  /**
   * Keys are bare sub-device names, so a full id and a bare name given to addListener reach the
   * same entry.
   */
  private final Map<String, Listeners> listenersMap = new ConcurrentHashMap<>();

  private final static DateTimeFormatter FORMATTER = DateTimeFormatter
      .ofPattern("yyyy'-'MM");

  private static final int HISTORY_SIZE = 1000;

  private final Logger logger = LoggerFactory
      .getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

  // Data file names: <yyyy-MM>-<deviceId>.data
  static final Pattern FILENAME_PATTERN = Pattern
      .compile("[0-9]{4}-[0-9]{2}-(.*)\\.data");

  /**
   * The previous month's file is read before the current one so the buffer stays oldest first,
   * assuming each file is in time order. Only these two months are buffered; older data is reached
   * through getHistoryFromFiles.
   */
  public LoraDevice(String deviceId, File loraDir, ZoneId zoneId)
  {
    this.deviceId = deviceId;
    this.loraDir = loraDir;
    this.zoneId = zoneId;
    LocalDate today = LocalDate.now();
    LocalDate lastMonth = today.minusMonths(1);
    readFileIntoBuffer(lastMonth);
    readFileIntoBuffer(today);
    if (history.isEmpty())
    {
      logger.info(
          "LoRaWAN device {}: No history could be read from file system",
          deviceId);
    }
    else
    {
      final int size = history.size();
      logger.info(
          "LoRaWAN device {}: Read {} records from history starting at {} up to {}",
          deviceId, size, history.get(0).getReceivedAt(),
          history.get(size - 1).getReceivedAt());
    }
  }

  /**
   * Time and event type are recorded for every event. Only "up" events are decoded, and a null
   * result from decodedMessage is dropped without logging.
   */
  public void handleMessage(String eventType, JsonNode msg)
  {
    eventTypeOfLastMessage = eventType;
    timeOfLastMessage = Instant.now();
    if (eventType.equals("up"))
    {
      LoraPayload loraPayload = decodedMessage(msg);
      if (loraPayload != null)
      {
        handlePayload(loraPayload);
      }
    }
    else
    {
      logger.info("LoRaWAN device {}: Control message {} received",
          getDeviceId(), eventType);
    }
  }

  /**
   * Subclasses turn a network server uplink into a payload, or return null to skip it.
   */
  protected abstract LoraPayload decodedMessage(JsonNode msg);

  /**
   * The order is buffer first, then the file for the month of receivedAt in the device zone, then
   * listeners. A failed write is only logged, and listeners still fire.
   */
  private void handlePayload(LoraPayload loraPayload)
  {
    logger.info("LoRaWAN device {}: Payload received at {}: {}",
        getDeviceId(), loraPayload.getReceivedAt(), loraPayload.getPayload());
    addToHistory(loraPayload);
    if (loraDir != null)
    {
      File file = buildFile(
          LocalDate.ofInstant(loraPayload.getReceivedAt(), zoneId));
      try (BufferedWriter writer = new BufferedWriter(new FileWriter(file,
          true)))
      {
        // One JSON object per line, the format readFile parses back with LoraPayload.parse.
        writer.write(loraPayload.encode());
        writer.newLine();
      }
      catch (IOException e)
      {
        logger.error("LoRaWAN device {}: Error writing LoRaWAN device data",
            getDeviceId(), e);
      }
    }
    triggerListeners(loraPayload);
  }

  private void readFileIntoBuffer(LocalDate date)
  {
    readFile(date).forEach(this::addToHistory);
  }

  /**
   * A missing file yields an empty list. An IOException or a line that can't be parsed ends
   * reading but keeps the records read before it.
   */
  private List<LoraPayload> readFile(LocalDate date)
  {
    List<LoraPayload> result = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(
        new FileReader(buildFile(date))))
    {
      String line;
      while ((line = reader.readLine()) != null)
      {
        result.add(LoraPayload.parse(line));
      }
    }
    catch (FileNotFoundException e)
    {
      // No file means no data
    }
    catch (IOException | JacksonException e)
    {
      logger.error("LoRaWAN device {}: Error reading LoRaWAN device data",
          getDeviceId(), e);
    }
    return result;
  }

  /**
   * devEui is overwritten by every added payload, including those read from files. Once the cap is
   * passed the oldest entries are dropped; the 1001st add removes the first.
   */
  private void addToHistory(LoraPayload loraPayload)
  {
    devEui = loraPayload.getDevEui();
    subDevices.addAll(loraPayload.getPayload().propertyNames());
    history.add(loraPayload);
    while (history.size() > HISTORY_SIZE)
    {
      history.remove(0);
    }
  }

  private File buildFile(LocalDate date)
  {
    // Produces the name matched by FILENAME_PATTERN, which LoraDeviceManager uses to rediscover
    // device ids at startup.
    return new File(loraDir,
        FORMATTER.format(date) + "-" + deviceId + ".data");
  }

  public String getDeviceId()
  {
    return deviceId;
  }

  protected void setDevEui(String devEui)
  {
    this.devEui = devEui;
  }

  public String getDevEui()
  {
    return devEui;
  }

  /**
   * Returns the live set, so callers see names added later.
   */
  public Set<String> getSubDevices()
  {
    return subDevices;
  }

  public Instant getTimeOfLastMessage()
  {
    return timeOfLastMessage;
  }

  public String getEventTypeOfLastMessage()
  {
    return eventTypeOfLastMessage;
  }

  /**
   * Uses the most recently added entry, which is the latest one as long as payloads arrive in time
   * order.
   */
  public Instant getTimeOfLastPayload()
  {
    return history.isEmpty() ? null
        : history.get(history.size() - 1).getReceivedAt();
  }

  public JsonNode getLastPayload()
  {
    return history.isEmpty() ? null
        : history.get(history.size() - 1).getPayload();
  }

  /**
   * Finds the newest payload at or before time that holds the sub-device. A null from buildSample
   * becomes an empty Optional through map.
   */
  public Optional<MeterSample> getValue(String subDevice, Instant time)
  {
    return searchPayload(subDevice, time)
        .map(payload -> buildSample(payload, subDevice));
  }

  public Optional<MeterSample> getValue(String subDevice)
  {
    return getValue(subDevice, Instant.now());
  }

  /**
   * Scans from newest to oldest and returns the first match with receivedAt not after time, which
   * relies on the buffer being in time order.
   */
  public Optional<LoraPayload> searchPayload(String subDevice, Instant time)
  {
    for (int i = history.size() - 1; i >= 0; i--)
    {
      LoraPayload payload = history.get(i);
      if (!payload.getReceivedAt().isAfter(time)
          && payload.getPayload().has(subDevice))
      {
        return Optional.of(payload);
      }
    }
    return Optional.empty();
  }

  public Optional<JsonNode> searchSubdeviceValue(String subDevice,
      Instant time)
  {
    return searchPayload(subDevice, time)
        .map(payload -> payload.getPayload().get(subDevice));
  }

  /**
   * Covers the half-open range [start, end). If the buffer is empty or start lies before its
   * oldest record, everything comes from the files, since the buffer would miss the earlier part.
   */
  public List<MeterSample> getHistory(String subDevice, Instant start,
      Instant end)
  {
    if (history.isEmpty() || start.isBefore(history.get(0).getReceivedAt()))
    {
      return getHistoryFromFiles(subDevice, start, end);
    }
    return getHistoryFromList(history, subDevice, start, end);
  }

  /**
   * Accepts a full id such as "m1.temp" or a bare name "temp"; both register under "temp".
   */
  public void addListener(String subdevice,
      Consumer<MeterSample> callback)
  {
    listenersMap
        .computeIfAbsent(normalizeSubDevice(subdevice), k -> new Listeners())
        .add(callback);
  }

  public void removeListener(String subdevice,
      Consumer<MeterSample> callback)
  {
    // An emptied Listeners entry stays in the map, and triggerListeners keeps building samples for
    // it.
    listenersMap.computeIfPresent(normalizeSubDevice(subdevice), (k, l) -> {
      l.remove(callback);
      return l;
    });
  }

  private String normalizeSubDevice(String subdevice)
  {
    // With deviceId "m1", "m1.temp" becomes "temp", while "temp" and "m2.temp" are returned
    // unchanged.
    if (subdevice.startsWith(deviceId + "."))
    {
      return subdevice.substring(deviceId.length() + 1);
    }
    return subdevice;
  }

  /**
   * Builds one sample per registered sub-device. Sub-devices the payload lacks, or whose value
   * cannot be converted, get no call.
   */
  void triggerListeners(LoraPayload loraPayload)
  {
    for (Map.Entry<String, Listeners> entry : listenersMap.entrySet())
    {
      MeterSample meterSample = buildSample(loraPayload, entry.getKey());
      if (meterSample != null)
      {
        entry.getValue().trigger(meterSample);
      }
    }
  }

  /**
   * Keeps payloads with start <= receivedAt < end that contain the sub-device and convert to a
   * sample.
   */
  private List<MeterSample> getHistoryFromList(List<LoraPayload> list,
      String subDevice, Instant start, Instant end)
  {
    List<MeterSample> result = new ArrayList<>();
    for (LoraPayload payload : list)
    {
      if (!payload.getReceivedAt().isBefore(start)
          && payload.getReceivedAt().isBefore(end)
          && payload.getPayload().has(subDevice))
      {
        MeterSample sample = buildSample(payload, subDevice);
        if (sample != null)
        {
          result.add(sample);
        }
      }
    }
    return result;
  }

  /**
   * Reads whole month files and filters each by the exact range. A start in mid-January and an end
   * in early March read the January, February and March files. The end month's file is read even
   * when end falls exactly at its start.
   */
  private List<MeterSample> getHistoryFromFiles(String subDevice, Instant start,
      Instant end)
  {
    List<MeterSample> result = new ArrayList<>();
    LocalDate endD = LocalDate.ofInstant(end, zoneId);
    // one data file per month, so step through the months from the first day
    for (LocalDate date = LocalDate.ofInstant(start, zoneId)
        .withDayOfMonth(1); !date.isAfter(endD); date = date.plusMonths(1))
    {
      result
          .addAll(getHistoryFromList(readFile(date), subDevice, start, end));
    }
    return result;
  }

  /**
   * A read-only view that still reflects later additions and removals.
   */
  public List<LoraPayload> getHistory()
  {
    return Collections.unmodifiableList(history);
  }

  /**
   * Turns the reading into a double when it is numeric, a numeric string or a boolean (true 1.0,
   * false 0.0). A non-numeric string gives a text sample, and objects, arrays or JSON null give
   * null. The unit comes from "<subDevice>Unit", then the shared "unit", else empty.
   */
  public static MeterSample buildSample(LoraPayload payload, String subDevice)
  {
    JsonNode value = payload.getPayload().get(subDevice);
    if (value == null)
    {
      return null;
    }
    double doubleValue;
    if (value.isBigDecimal())
    {
      doubleValue = value.decimalValue().doubleValue();
    }
    else if (value.isBigInteger())
    {
      doubleValue = value.bigIntegerValue().doubleValue();
    }
    else if (value.isDouble())
    {
      doubleValue = value.doubleValue();
    }
    else if (value.isFloat())
    {
      doubleValue = value.floatValue();
    }
    else if (value.isInt() || value.isLong())
    {
      // Int and long readings both go through longValue, so values beyond 2^53 lose precision in
      // the double.
      doubleValue = value.longValue();
    }
    else if (value.isString())
    {
      try
      {
        doubleValue = Double.parseDouble(value.stringValue());
      }
      catch (NumberFormatException e)
      {
        // A string like "open" becomes a text sample with no unit lookup.
        return new MeterSample(payload.getReceivedAt(),
            new PhysValue(value.stringValue()));
      }
    }
    else if (value.isBoolean())
    {
      doubleValue = value.asBoolean() ? 1.0 : 0.0;
    }
    else
    {
      return null;
    }
    JsonNode unitNode = null;
    // For sub-device "power" a "powerUnit" property wins over a payload-wide "unit". A unit node
    // that is not a string is ignored.
    if (payload.getPayload().has(subDevice + "Unit"))
    {
      unitNode = payload.getPayload().get(subDevice + "Unit");
    }
    else if (payload.getPayload().has("unit"))
    {
      unitNode = payload.getPayload().get("unit");
    }
    String unit = "";
    if ((unitNode != null) && unitNode.isString())
    {
      unit = unitNode.asString();
    }
    return new MeterSample(payload.getReceivedAt(), doubleValue, unit);
  }

}
