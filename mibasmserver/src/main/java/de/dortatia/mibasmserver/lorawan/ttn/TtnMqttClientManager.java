/*
 * Creates one TtnMqttClient per entry of the given section, all sharing the one device manager and
 * executor, and exposes them as a read-only map keyed by entry name.
 */
package de.dortatia.mibasmserver.lorawan.ttn;

import de.dortatia.mibasmserver.lorawan.LoraMqttClientManager;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import tools.jackson.databind.JsonNode;

/**
 * One TtnMqttClient per entry of the configuration section "ttn".
 */
public class TtnMqttClientManager extends LoraMqttClientManager<TtnMqttClient>
{

  public TtnMqttClientManager(JsonNode section, TtnDeviceManager deviceManager,
      ScheduledExecutorService executorService)
  {
    super(section, (name, config) -> new TtnMqttClient(name, config,
        deviceManager, executorService));
  }

  public Map<String, TtnMqttClient> getTtnClients()
  {
    return getClients();
  }

}
