/*
 * Drives the HTTP API of a TestServer on a temporary data folder. One test stores a house
 * description, checks that posting the identical text again leaves the saved file untouched, and
 * checks that a second server on the same folder lists the same meters. The other starts with a
 * sensor and an unparsable alarm and checks the list endpoints, the error statuses and the log
 * line the alarm produces.
 */
package de.dortatia.mibasmserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;

class ApiTest {

    static final String HOUSE_DESCRIPTION = "../stubs/housedescription.json";

    @TempDir
    Path dataDir;

    @Test
    void houseDescriptionIsStoredUsedAtOnceAndAfterRestart() throws Exception {
        TestServer testServer = new TestServer(dataDir, "");
        String house = Files.readString(Path.of(HOUSE_DESCRIPTION));
        assertEquals(200, testServer.post("/api/housedescription", house).statusCode());
        File stored = dataDir.resolve("housedescription.json").toFile();
        assertTrue(stored.exists());
        assertMetersListedByName(testServer);

        // Backdating the file to 1,000,000 ms after the epoch makes any rewrite visible as a
        // changed modification time.
        assertTrue(stored.setLastModified(1000000));
        assertEquals(200, testServer.post("/api/housedescription", house).statusCode());
        assertEquals(1000000, stored.lastModified(), "an unchanged description is not saved again");

        // A fresh server on the same folder has only the stored file to learn the meters from.
        assertMetersListedByName(new TestServer(dataDir, ""));
    }

    private static void assertMetersListedByName(TestServer testServer) throws Exception {
        JsonNode meters = testServer.getJson("/api/meterStatus");
        // There are two meters, with "Kaltwasser EG" ahead of "Wärme EG", matching the ordering by
        // name the helper's name expects.
        assertEquals(2, meters.size());
        assertEquals("Kaltwasser EG", meters.get(0).get("name").asString());
        assertEquals("water-1.volume", meters.get(0).get("hardwareId").asString());
        assertEquals("Wärme EG", meters.get(1).get("name").asString());
    }

    @Test
    void listsAnswerJsonAndHandlerStatusReachesClient() throws Exception {
        // The condition has a doubled ">" and cannot parse, which gives the status
        // configuration-failed and the logged syntax error checked at the end.
        TestServer testServer = new TestServer(dataDir, """
                sensors:
                  flowTemperature: {device: heating-1.temperature, unit: °C}
                alarms:
                  broken: {condition: flowTemperature > > 70}
                """);
        JsonNode alarms = testServer.getJson("/api/alarmStatusList");
        assertEquals("broken", alarms.get(0).get("name").asString());
        assertEquals("configuration-failed", alarms.get(0).get("status").asString());
        JsonNode sensors = testServer.getJson("/api/sensorStatusList");
        assertEquals("flowTemperature", sensors.get(0).get("name").asString());
        assertEquals(false, sensors.get(0).get("active").asBoolean());
        assertTrue(testServer.getJson("/api/sensorValues?name=flowTemperature").isArray());
        assertTrue(testServer.getJson("/api/smartMetersValues").get("meterValuesList").isArray());

        // The LoRa lookups answer 404 without an id or with an unknown one, and an unknown system
        // action gets 422.
        assertEquals(404, testServer.get("/api/loraSubDeviceStatusList").statusCode());
        assertEquals(404, testServer.get("/api/loraSubDeviceStatusList?id=unknown").statusCode());
        assertEquals(404, testServer.get("/api/loraMessage").statusCode());
        assertEquals(422, testServer.post("/api/system", "{\"action\":\"nonsense\"}").statusCode());
        String log = Files.readString(Path.of(System.getProperty("logDir"), "mibasmserver.log"));
        assertTrue(log.contains("alarm broken contains syntax error de.dortatia.physexpression.SyntaxError: Error in expression"));
    }
}
