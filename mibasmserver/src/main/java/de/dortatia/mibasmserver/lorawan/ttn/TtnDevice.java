/*
 * Reads a Things Network uplink into a LoraPayload, taking the time from received_at, the device
 * EUI from end_device_ids.dev_eui and the readings from uplink_message.decoded_payload. Absent
 * paths yield missing nodes, not null.
 */
package de.dortatia.mibasmserver.lorawan.ttn;

import de.dortatia.mibasmserver.lorawan.LoraDevice;
import de.dortatia.mibasmserver.lorawan.LoraPayload;

import java.io.File;
import java.time.ZoneId;

import tools.jackson.databind.JsonNode;

/**
 * Device of The Things Network v3.
 */
public class TtnDevice extends LoraDevice
{

  public TtnDevice(String deviceId, File loraDir, ZoneId zoneId)
  {
    super(deviceId, loraDir, zoneId);
  }

  @Override
  protected LoraPayload decodedMessage(JsonNode msg)
  {
    return LoraPayload.fromUplink(msg.at("/received_at"),
        msg.at("/end_device_ids/dev_eui"),
        msg.at("/uplink_message/decoded_payload"));
  }

}
