/*
 * Reads a ChirpStack uplink into a LoraPayload, taking the time from "time", the device EUI from
 * deviceInfo.devEui and the readings from "object".
 */
package de.dortatia.mibasmserver.lorawan.chirp;

import de.dortatia.mibasmserver.lorawan.LoraDevice;
import de.dortatia.mibasmserver.lorawan.LoraPayload;

import java.io.File;
import java.time.ZoneId;

import tools.jackson.databind.JsonNode;

/**
 * Device of ChirpStack v4.
 */
public class ChirpDevice extends LoraDevice
{

  public ChirpDevice(String deviceId, File loraDir, ZoneId zoneId)
  {
    super(deviceId, loraDir, zoneId);
  }

  @Override
  protected LoraPayload decodedMessage(JsonNode msg)
  {
    // at() returns a missing node, never null, for an absent path, so a message without these
    // fields still reaches fromUplink.
    return LoraPayload.fromUplink(msg.at("/time"),
        msg.at("/deviceInfo/devEui"),
        msg.at("/object"));
  }

}
