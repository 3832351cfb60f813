package de.dortatia.mibasmserver.lorawan;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.dortatia.mibasmserver.util.JsonObjectMapper;

import java.io.IOException;
import java.time.Instant;

import tools.jackson.databind.JsonNode;

/**
 * One received set of readings. It is stored as one JSON line per record, with fields receivedAt,
 * devEui (left out when null) and readings.
 */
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

  /**
   * The data files rely on encode and parse staying symmetric. Renaming the JSON properties would
   * make existing files unreadable.
   */
  public String encode() throws IOException
  {
    return JsonObjectMapper.INSTANCE.writeValueAsString(this);
  }

  public static LoraPayload parse(String string) throws IOException
  {
    return JsonObjectMapper.INSTANCE.readValue(string, LoraPayload.class);
  }

}
