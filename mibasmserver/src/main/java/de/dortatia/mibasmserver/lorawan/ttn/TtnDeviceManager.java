package de.dortatia.mibasmserver.lorawan.ttn;

import de.dortatia.mibasmserver.Options;
import de.dortatia.mibasmserver.lorawan.LoraDeviceManager;

import tools.jackson.databind.JsonNode;

/**
 * Devices of The Things Network v3, with their data in the subfolder "ttn".
 */
public class TtnDeviceManager extends LoraDeviceManager<TtnDevice>
{

  public TtnDeviceManager(Options options)
  {
    super(options, "ttn");
  }

  @Override
  protected TtnDevice createDevice(String id)
  {
    return new TtnDevice(id, getLoraDir(), getZoneId());
  }

  /**
   * Topics are v3/{application}/devices/{device id}/{event}, where the event may have several
   * levels, such as down/queued.
   */
  void handleMessage(String topic, JsonNode msg)
  {
    String[] parts = topic.split("/", 5);
    if (parts.length == 5)
    {
      handleDeviceMessage(parts[3], parts[4], msg);
    }
  }

}
