/*
 * Holds one received uplink: the time, an optional devEui and the decoded readings object. encode
 * and parse use the shared JsonObjectMapper to write and read the stored JSON line with fields
 * receivedAt, devEui (left out when null) and readings. fromUplink builds an instance from network
 * server fields and rejects uplinks without readings.
 */
package de.dortatia.mibasmserver.lorawan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.dortatia.mibasmserver.util.JsonObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;

import tools.jackson.databind.JsonNode;

public class LoraPayload
{

  private final Instant receivedAt;

  private final String devEui;

  private final JsonNode payload;

  @JsonCreator
  public LoraPayload(@JsonProperty("receivedAt") Instant receivedAt,
      @JsonProperty("devEui") String devEui,
      @JsonProperty("readings") JsonNode payload)
  {
    this.receivedAt = receivedAt;
    this.devEui = devEui;
    this.payload = payload;
  }

  public Instant getReceivedAt()
  {
    return receivedAt;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  public String getDevEui()
  {
    return devEui;
  }

  @JsonProperty("readings")
  public JsonNode getPayload()
  {
    return payload;
  }

  public String encode() throws IOException
  {
    return JsonObjectMapper.INSTANCE.writeValueAsString(this);
  }

  /**
   * Builds the payload of an uplink from its time (ISO-8601 with offset, now when missing), devEui
   * and decoded readings. Returns null when there are no decoded readings.
   */
  public static LoraPayload fromUplink(JsonNode time, JsonNode devEui,
      JsonNode readings)
  {
    // Readings must be a non-empty JSON object; an array, a scalar or an empty object gives null,
    // which LoraDevice skips.
    if (!readings.isObject() || readings.isEmpty())
    {
      return null;
    }
    // A malformed time string throws DateTimeParseException to the caller instead of falling back
    // to now.
    Instant receivedAt = time.isString()
        ? DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(time.asString(), Instant::from)
        : Instant.now();
    return new LoraPayload(receivedAt, devEui.asString(null), readings);
  }

  public static LoraPayload parse(String string) throws IOException
  {
    return JsonObjectMapper.INSTANCE.readValue(string, LoraPayload.class);
  }

}
