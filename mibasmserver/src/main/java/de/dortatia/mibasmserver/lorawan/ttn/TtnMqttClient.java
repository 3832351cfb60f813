package de.dortatia.mibasmserver.lorawan.ttn;

import de.dortatia.mibasmserver.lorawan.LoraMqttClient;

import java.util.concurrent.ScheduledExecutorService;

import tools.jackson.databind.JsonNode;

/**
 * MQTT connection to The Things Network v3: "url" of its MQTT server, with "applicationId" as user
 * name and "apiKey" as password.
 */
public class TtnMqttClient extends LoraMqttClient
{

  public TtnMqttClient(String name, JsonNode config,
      TtnDeviceManager deviceManager, ScheduledExecutorService executorService)
  {
    super(name, config, config.path("applicationId").asString(null),
        config.path("apiKey").asString(null), "v3/+/devices/+/#",
        deviceManager::handleMessage, executorService);
  }

}
