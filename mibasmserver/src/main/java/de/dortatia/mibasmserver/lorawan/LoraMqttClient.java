/*
 * Keeps one MQTT subscription to a LoRaWAN network server alive and passes each message, parsed as
 * JSON, to a handler. start queues connect on the executor. Every failure there, and every lost
 * connection Paho reports, goes to retry, which records the failure and schedules connect again,
 * so attempts repeat every RETRY_SECONDS until one succeeds. Messages are handled as executor
 * tasks rather than on Paho's callback thread.
 */
package de.dortatia.mibasmserver.lorawan;

import de.dortatia.mibasmserver.util.JsonObjectMapper;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

/**
 * MQTT connection to a LoRaWAN network server, configured by "url" of the broker. Connecting and
 * handling messages run as tasks on the given executor. A failed or lost connection is retried
 * after RETRY_SECONDS.
 */
public abstract class LoraMqttClient implements MqttCallback
{

  private static final int RETRY_SECONDS = 10;

  private final Logger logger = LoggerFactory
      .getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

  private final String name;

  private final String topicFilter;

  private final BiConsumer<String, JsonNode> messageHandler;

  private final ScheduledExecutorService executorService;

  private final MqttClient client;

  private final MqttConnectOptions connectOptions = new MqttConnectOptions();

  /**
   * Written by executor tasks and by the Paho callback thread and read by status queries, hence
   * volatile.
   */
  private volatile String failure = null;

  /**
   * True once the topic filter is subscribed, so messages arrive.
   */
  private volatile boolean subscribed = false;

  /**
   * @param messageHandler gets the topic and the JSON of each message
   */
  protected LoraMqttClient(String name, JsonNode config, String username,
      String password, String topicFilter,
      BiConsumer<String, JsonNode> messageHandler,
      ScheduledExecutorService executorService)
  {
    this.name = name;
    this.topicFilter = topicFilter;
    this.messageHandler = messageHandler;
    this.executorService = executorService;
    try
    {
      // A new random client id each time keeps two clients on one broker from displacing each
      // other, and memory persistence keeps nothing on disk. A malformed url fails here and is
      // rethrown as IllegalArgumentException naming the connection.
      client = new MqttClient(config.path("url").asString(),
          MqttClient.generateClientId(), new MemoryPersistence());
    }
    catch (MqttException e)
    {
      throw new IllegalArgumentException(
          "LoRaWAN connection " + name + ": " + e, e);
    }
    client.setCallback(this);
    if (username != null)
    {
      connectOptions.setUserName(username);
    }
    if (password != null)
    {
      connectOptions.setPassword(password.toCharArray());
    }
  }

  public void start()
  {
    executorService.submit(this::connect);
  }

  private void connect()
  {
    try
    {
      // After a failed subscribe the client may still be connected, and Paho refuses a second
      // connect on a connected client, so only a disconnected client connects.
      if (!client.isConnected())
      {
        client.connect(connectOptions);
      }
      // The filter is subscribed anew on each attempt because, with Paho's default clean session,
      // a new connection starts with no subscriptions.
      client.subscribe(topicFilter);
      failure = null;
      subscribed = true;
      logger.info("LoRaWAN connection {}: Connected to {}", name,
          client.getServerURI());
    }
    catch (MqttException e)
    {
      retry(e);
    }
  }

  private void retry(Throwable cause)
  {
    // Clears subscribed first so isConnected turns false at once. The failure text, such as Paho's
    // "Unable to connect", stays visible until a later connect succeeds.
    subscribed = false;
    failure = cause.toString();
    logger.warn("LoRaWAN connection {} to {} failed, retry in {} s: {}", name,
        client.getServerURI(), RETRY_SECONDS, failure);
    executorService.schedule(this::connect, RETRY_SECONDS, TimeUnit.SECONDS);
  }

  public boolean isConnected()
  {
    return subscribed && client.isConnected();
  }

  /**
   * The last connection failure as text, null while the connection is fine.
   */
  public String getFailure()
  {
    return failure;
  }

  @Override
  public void connectionLost(Throwable cause)
  {
    retry(cause);
  }

  @Override
  public void messageArrived(String topic, MqttMessage message)
  {
    // Exceptions from parsing or from the handler are logged and dropped, so one bad message
    // neither stops later ones nor reaches Paho.
    executorService.submit(() -> {
      try
      {
        messageHandler.accept(topic,
            JsonObjectMapper.INSTANCE.readTree(message.getPayload()));
      }
      catch (Exception e)
      {
        logger.warn("LoRaWAN connection {}: Error handling message on {}: {}",
            name, topic, e, e);
      }
    });
  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken token)
  {
    // Nothing is published
  }

}
