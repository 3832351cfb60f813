/*
 * Builds one client per property of a JSON configuration section, keyed by the property name, and
 * starts them all in the section's order. Subclasses reach the clients only through a read-only
 * view.
 */
package de.dortatia.mibasmserver.lorawan;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import tools.jackson.databind.JsonNode;

/**
 * One client per named entry of a configuration section.
 */
public class LoraMqttClientManager<C extends LoraMqttClient>
{

  private final Map<String, C> clients = new LinkedHashMap<>();

  protected LoraMqttClientManager(JsonNode section,
      BiFunction<String, JsonNode, C> clientFactory)
  {
    for (Map.Entry<String, JsonNode> entry : section.properties())
    {
      clients.put(entry.getKey(),
          clientFactory.apply(entry.getKey(), entry.getValue()));
    }
  }

  public void start()
  {
    clients.values().forEach(LoraMqttClient::start);
  }

  protected Map<String, C> getClients()
  {
    // The view reflects the map but refuses changes.
    return Collections.unmodifiableMap(clients);
  }

}
