package de.dortatia.mibasmserver.lorawan.chirp;

import de.dortatia.mibasmserver.lorawan.LoraMqttClient;

import java.util.concurrent.ScheduledExecutorService;

import tools.jackson.databind.JsonNode;

/**
 * MQTT connection to ChirpStack v4: "url" of its MQTT broker, optional "username" and
 * "password".
 */
public class ChirpMqttClient extends LoraMqttClient
{

  public ChirpMqttClient(String name, JsonNode config,
      ChirpDeviceManager deviceManager, ScheduledExecutorService executorService)
  {
    super(name, config, config.path("username").asString(null),
        config.path("password").asString(null), "application/+/device/+/event/+",
        deviceManager::handleMessage, executorService);
  }

}
