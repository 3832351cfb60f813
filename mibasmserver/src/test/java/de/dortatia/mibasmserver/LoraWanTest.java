/*
 * Runs a Moquette broker inside the test JVM and sends it uplinks in both the TTN and the
 * ChirpStack topic and JSON formats. It then checks through the HTTP API what the server made of
 * them: device status, monthly data files, sensors, smart meter values and, after a restart on the
 * same folder, the reloaded history. Further tests check that control events and empty uplinks
 * store nothing, and that a broker coming up late is picked up by the retry loop.
 */
package de.dortatia.mibasmserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dortatia.mibasminterface.SmartMeterValues;
import de.dortatia.mibasminterface.SmartMetersValues;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Properties;

import io.moquette.broker.Server;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;

/**
 * LoRaWAN devices reporting through an MQTT broker in this JVM.
 */
class LoraWanTest {

    @TempDir
    Path dataDir;

    /**
     * JUnit creates a new instance per test, so each test calls freePort anew.
     */
    private final int brokerPort = TestServer.freePort();
    private Server broker;

    /**
     * Binds to loopback, allows anonymous clients and keeps nothing on disk, so no broker state
     * carries from one test to the next.
     */
    static Server startBroker(int port) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        Server server = new Server();
        server.startServer(properties);
        return server;
    }

    @AfterEach
    void stopBroker() {
        if (broker != null) {
            broker.stopServer();
        }
    }

    /**
     * Publishes at QoS 0 without retain, so a message sent before the server has subscribed is
     * lost; the tests therefore call awaitConnected first.
     */
    static void publish(int port, String topic, String json) throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        client.publish(topic, json.getBytes(), 0, false);
        client.disconnect();
        client.close();
    }

    /**
     * For meter-1 and event up, the topic is v3/mibasm@ttn/devices/meter-1/up. TtnDeviceManager
     * splits it into five parts, with the device id meter-1 at index 3 and the event up at index
     * 4.
     */
    static void publishTtn(int port, String deviceId, String event, String payload) throws Exception {
        publish(port, "v3/mibasm@ttn/devices/" + deviceId + "/" + event, """
                {"end_device_ids": {"device_id": "%s", "dev_eui": "70B3D57ED0000001"},
                 "received_at": "%s", "uplink_message": {"decoded_payload": %s}}""".formatted(deviceId, Instant.now(), payload));
    }

    /**
     * The topic is fixed apart from the event, because the ChirpStack side takes the device id
     * from deviceInfo.deviceName and the event from the last topic segment. The time carries a
     * +01:00 offset rather than Z.
     */
    static void publishChirp(int port, String deviceId, String event, String object) throws Exception {
        publish(port, "application/1/device/0004a30b001c0530/event/" + event, """
                {"deviceInfo": {"deviceName": "%s", "devEui": "0004a30b001c0530"}, "time": "%s", "object": %s}"""
                .formatted(deviceId, Instant.now().atOffset(ZoneOffset.ofHours(1)), object));
    }

    /**
     * Both network server entries point at the same broker, and the sensor energy1 reads the
     * energy value of meter-1.
     */
    private TestServer startServer() throws IOException {
        return new TestServer(dataDir, """
                ttn:
                  test-ttn: {url: "tcp://127.0.0.1:@PORT@"}
                chirpStack:
                  test-chirp: {url: "tcp://127.0.0.1:@PORT@"}
                sensors:
                  energy1: {device: meter-1.energy, unit: kWh}
                """.replace("@PORT@", String.valueOf(brokerPort)));
    }

    /**
     * Returns null when the filtered list is empty, that is, when the device is unknown.
     */
    private static JsonNode device(TestServer testServer, String id) throws Exception {
        JsonNode list = testServer.getJson("/api/loraDeviceStatusList?id=" + id);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Polls /api/status until every named client under loraStati reports connected.
     */
    static void awaitConnected(TestServer testServer, String... names) throws InterruptedException {
        testServer.awaitJson("/api/status", status -> Arrays.stream(names)
                .allMatch(name -> status.get("loraStati").get(name).get("connected").asBoolean()));
    }

    @Test
    void uplinksOfBothNetworkServersReachDevicesFilesAndSensorsAndComeBackAfterRestart() throws Exception {
        broker = startBroker(brokerPort);
        TestServer testServer = startServer();
        // The stub house description binds meter heat1 to meter-1.energy, which the
        // usingMeterNames and smart meter value checks below need.
        testServer.post("/api/housedescription", Files.readString(Path.of(ApiTest.HOUSE_DESCRIPTION)));
        awaitConnected(testServer, "test-ttn", "test-chirp");

        publishTtn(brokerPort, "meter-1", "up", "{\"energy\": 1234.5, \"unit\": \"kWh\", \"battery\": 15}");
        // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so the checks below show that
        // the volume stays a double through the file, the API and the restart.
        publishChirp(brokerPort, "water-1", "up", "{\"volume\": 3000000000, \"unit\": \"m³\"}");
        String month = YearMonth.now(ZoneOffset.UTC).toString();
        // Each device keeps its payload in memory first, then writes its file.
        TestServer.await("files", () -> dataDir.resolve("ttn/" + month + "-meter-1.data").toFile().length() > 0
                && dataDir.resolve("chirpstack/" + month + "-water-1.data").toFile().length() > 0);

        JsonNode meter = device(testServer, "meter-1");
        assertEquals("70B3D57ED0000001", meter.get("devEui").asString());
        // A battery reading of 15 counts as low for this device.
        assertTrue(meter.get("batteryLow").asBoolean());
        // The house meter Wärme EG and the sensor energy1 both read meter-1.energy, so both are
        // listed.
        assertEquals("[\"Wärme EG\",\"energy1\"]", meter.get("usingMeterNames").toString());
        assertEquals("0004a30b001c0530", device(testServer, "water-1").get("devEui").asString());
        JsonNode subDevices = testServer.getJson("/api/loraSubDeviceStatusList?id=meter-1");
        assertEquals("battery", subDevices.get(0).get("subDeviceName").asString());
        assertEquals("1234.5", subDevices.get(1).get("lastValue").asString());
        JsonNode messages = testServer.getJson("/api/loraMessage?id=meter-1&subdevice=energy");
        assertEquals("1234.5", messages.get(0).get("message").asString());
        assertTrue(Files.readString(dataDir.resolve("ttn/" + month + "-meter-1.data")).contains("\"energy\":1234.5"));

        JsonNode sensor = testServer.getJson("/api/sensorStatusList").get(0);
        assertTrue(sensor.get("active").asBoolean());
        assertTrue(sensor.get("lastValue").asString().startsWith("1234"));
        assertEquals(1, testServer.getJson("/api/sensorValues?name=energy1").size());

        SmartMetersValues values = SmartMetersValues.parse(testServer.get("/api/smartMetersValues").body());
        SmartMeterValues heat = values.getMeterValuesList().stream().filter(v -> v.getId().equals("heat1")).findFirst().get();
        // The payload said 1234.5, but the smart meter value is 1234.0, so the fraction is dropped
        // on the way.
        assertEquals(1234.0, heat.getValues().get(0).getValue());
        assertNull(heat.getError());
        SmartMeterValues water = values.getMeterValuesList().stream().filter(v -> v.getId().equals("water1")).findFirst().get();
        assertEquals(3000000000.0, water.getValues().get(0).getValue());

        // A second server on the same folder rebuilds the device history from the data files
        // alone: one payload with energy 1234.5.
        TestServer restarted = startServer();
        JsonNode history = device(restarted, "meter-1");
        assertEquals(1, history.get("payloadCount").asInt());
        assertEquals(1234.5, history.get("lastPayload").get("energy").asDouble());
        assertEquals(3000000000.0, device(restarted, "water-1").get("lastPayload").get("volume").asDouble());
    }

    @Test
    void controlMessagesAndUplinksWithoutReadingsStoreNoPayload() throws Exception {
        broker = startBroker(brokerPort);
        TestServer testServer = startServer();
        awaitConnected(testServer, "test-ttn", "test-chirp");

        publishTtn(brokerPort, "meter-2", "join", "{}");
        publishChirp(brokerPort, "water-2", "up", "null");
        // Handling runs as executor tasks, so the test waits until both devices exist and have
        // recorded an event type.
        testServer.awaitJson("/api/loraDeviceStatusList", devices -> devices.size() == 2
                && devices.valueStream().allMatch(device -> device.hasNonNull("eventTypeOfLastMessage")));
        JsonNode joined = device(testServer, "meter-2");
        assertEquals("join", joined.get("eventTypeOfLastMessage").asString());
        assertEquals(0, joined.get("payloadCount").asInt());
        JsonNode empty = device(testServer, "water-2");
        assertEquals("up", empty.get("eventTypeOfLastMessage").asString());
        assertEquals(0, empty.get("payloadCount").asInt());
        // An up event whose object is null writes no data file.
        assertFalse(Files.exists(dataDir.resolve("chirpstack/" + YearMonth.now(ZoneOffset.UTC) + "-water-2.data")));
    }

    @Test
    void brokerDownShowsFailureUntilItComesUp() throws Exception {
        // No broker runs yet, so connection attempts fail and the failure text carries Paho's
        // "Unable to connect".
        TestServer testServer = startServer();
        testServer.awaitJson("/api/status", status -> {
            JsonNode ttn = status.get("loraStati").get("test-ttn");
            return !ttn.get("connected").asBoolean() && ttn.get("failure").asString().contains("Unable to connect");
        });
        broker = startBroker(brokerPort);
        // The retry scheduled every ten seconds reconnects once the broker is up, and a successful
        // connect clears the failure to null.
        awaitConnected(testServer, "test-ttn", "test-chirp");
        assertTrue(testServer.getJson("/api/status").get("loraStati").get("test-chirp").get("failure").isNull());
    }
}
