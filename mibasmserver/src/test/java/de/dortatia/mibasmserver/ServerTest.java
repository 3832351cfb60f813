/*
 * Runs MibaSmServerStarter as a separate JVM with the test's class path and checks what a user
 * sees: console output, the log file, HTTP endpoints and exit codes. start builds the java
 * command, readUntil reads the merged output up to a marker, and exitCode waits at most 30 seconds
 * for the process to end. The first test starts the server twice with one configuration and ends
 * it through /api/system, once by restart and once by stop. The second test checks the usage
 * message and the -p mode, with and without a configured data directory.
 */
package de.dortatia.mibasmserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;

/**
 * The program as a user starts it: java MibaSmServerStarter in its own process.
 */
class ServerTest {

    @TempDir
    Path dataDir;

    private static Process start(String... args) throws IOException {
        // Uses the java binary and class path of the running JVM, so the child process loads the
        // same classes.
        List<String> command = new java.util.ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                MibaSmServerStarter.class.getName()));
        command.addAll(List.of(args));
        // Merges stderr into stdout, so readUntil sees everything the process prints.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /**
     * Reads line by line until a line contains the text or the stream ends and returns all lines
     * read; a marker that no line holds therefore reads until the process closes its output.
     */
    private static String readUntil(Process process, String text) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder output = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            output.append(line).append('\n');
            if (line.contains(text)) {
                break;
            }
        }
        return output.toString();
    }

    private static int exitCode(Process process) throws InterruptedException {
        // Fails instead of hanging when the process does not end within 30 seconds.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "process ended");
        return process.exitValue();
    }

    @Test
    void startServesStatusLogsAndPageAndStopsOrRestartsOnRequest() throws Exception {
        int httpPort = TestServer.freePort();
        Path config = TestServer.writeConfig(dataDir, httpPort, TestServer.freePort(), "", "");
        HttpClient client = HttpClient.newHttpClient();
        String base = "http://127.0.0.1:" + httpPort;
        // Restart comes first, so the following stop run also starts on a data directory an
        // earlier process already used.
        for (String action : List.of("restart", "stop")) {
            Process process = start(config.toString());
            assertTrue(readUntil(process, "Startup completed").contains("Startup completed"));
            // The console appender comes before the file appender, so the file may lag a moment.
            TestServer.await("log file", () -> {
                try {
                    return Files.readString(dataDir.resolve("log/mibasmserver.log")).contains("Startup completed");
                } catch (IOException e) {
                    return false;
                }
            });
            assertTrue(Files.exists(dataDir.resolve("password-key.txt")));

            JsonNode status = TestServer.JSON.readTree(client.send(HttpRequest.newBuilder(URI.create(base + "/api/status"))
                    .build(), HttpResponse.BodyHandlers.ofString()).body());
            assertEquals("UTC", status.get("timeZone").asString());
            assertTrue(status.get("version").asString().length() > 0);
            String logs = client.send(HttpRequest.newBuilder(URI.create(base + "/api/logs")).build(),
                    HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(TestServer.JSON.readTree(logs).isArray());
            assertTrue(logs.contains("Startup completed"), logs);
            HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(base + "/")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertTrue(page.body().contains("<title>mibasmserver</title>"));

            HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + "/api/system"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"action\":\"" + action + "\"}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
            // A stop ends the process with 0 and a restart with 163.
            assertEquals(action.equals("stop") ? 0 : 163, exitCode(process), action);
        }
    }

    @Test
    void wrongArgumentsExitWithStatus1AndDataDirectoryDefaultsToData() throws Exception {
        // Without arguments the usage text is printed; reading stops at its line about password
        // encryption mode.
        Process process = start();
        assertTrue(readUntil(process, "Password encryption mode").contains("Usage:"));
        assertEquals(1, exitCode(process));

        File config = dataDir.resolve("config.yaml").toFile();
        Files.writeString(config.toPath(), "general:\n  adminMailAddress: admin@example.org\n");
        process = start("-p", config.getPath());
        // "\0" is in no output line, so the whole output up to the end of the process is read.
        String output = readUntil(process, "\0");
        // /data/password-key.txt is missing, or else there is no console
        assertTrue(output.contains("/data/password-key.txt") || output.contains("No console available!"), output);
        assertEquals(1, exitCode(process));

        // With the data directory set, the key file is found there, and -p then fails only because
        // the child process, whose output is piped, has no console.
        Files.writeString(config.toPath(), "general:\n  dataDirectory: " + dataDir + "\n");
        process = start("-p", config.getPath());
        assertTrue(readUntil(process, "console").contains("No console available!"));
        assertEquals(1, exitCode(process));
    }
}
