/*
 * Creates one ChirpMqttClient per entry of the given section, all sharing the one device manager
 * and executor, and exposes them as a read-only map keyed by entry name.
 */
package de.dortatia.mibasmserver.lorawan.chirp;

import de.dortatia.mibasmserver.lorawan.LoraMqttClientManager;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import tools.jackson.databind.JsonNode;

/**
 * One ChirpMqttClient per entry of the configuration section "chirpStack".
 */
public class ChirpMqttClientManager extends LoraMqttClientManager<ChirpMqttClient>
{

  public ChirpMqttClientManager(JsonNode section, ChirpDeviceManager deviceManager,
      ScheduledExecutorService executorService)
  {
    super(section, (name, config) -> new ChirpMqttClient(name, config,
        deviceManager, executorService));
  }

  public Map<String, ChirpMqttClient> getChirpClients()
  {
    return getClients();
  }

}
