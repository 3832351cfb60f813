package de.dortatia.mibasmserver.lorawan.chirp;

import de.dortatia.mibasmserver.Options;
import de.dortatia.mibasmserver.lorawan.LoraDeviceManager;

import tools.jackson.databind.JsonNode;

/**
 * Devices of ChirpStack v4, with their data in the subfolder "chirpstack".
 */
public class ChirpDeviceManager extends LoraDeviceManager<ChirpDevice>
{

  public ChirpDeviceManager(Options options)
  {
    super(options, "chirpstack");
  }

  @Override
  protected ChirpDevice createDevice(String id)
  {
    return new ChirpDevice(id, getLoraDir(), getZoneId());
  }

  /**
   * Topics are application/{application id}/device/{dev eui}/event/{event}; the device id is the
   * device name in the message.
   */
  void handleMessage(String topic, JsonNode msg)
  {
    handleDeviceMessage(msg.at("/deviceInfo/deviceName").asString(),
        topic.substring(topic.lastIndexOf('/') + 1), msg);
  }

}
