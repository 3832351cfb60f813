/*
 * Runs a MibaSmServer inside the test JVM from a generated config.yaml and queries it over plain
 * HTTP on a loopback port. Each constructor path ends in the five-argument one, which writes the
 * config through writeConfig and then calls setup, prepare and run on the server in that order
 * before returning. get, post and getJson share one HttpClient across all instances, and awaitJson
 * and await poll until a condition holds or about thirty seconds pass.
 */
package de.dortatia.mibasmserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import de.dortatia.mibasmserver.util.PasswordEncryptor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Starts the server in this JVM the way MibaSmServerStarter does, on a data directory and a free
 * HTTP port, and talks to it over HTTP.
 */
class TestServer {
    static final ObjectMapper JSON = JsonMapper.builder().build();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    final Path dataDir;
    /**
     * A field initializer runs before the five-argument constructor's body, so the port is known
     * when the config is written.
     */
    final int httpPort = freePort();
    final MibaSmServer server;

    TestServer(Path dataDir, int smtpPort, String generalExtra, String sections) throws IOException {
        this(dataDir, smtpPort, generalExtra, "", sections);
    }

    TestServer(Path dataDir, int smtpPort, String generalExtra, String guiExtra, String sections) throws IOException {
        this.dataDir = dataDir;
        // guiExtra and sections are joined, so guiExtra lines land directly after httpPort inside
        // the gui section.
        Path config = writeConfig(dataDir, httpPort, smtpPort, generalExtra, guiExtra + sections);
        server = new MibaSmServer(config.toFile(), PasswordEncryptor.create(dataDir.toFile()));
        server.setup();
        server.prepare();
        server.run();
    }

    /**
     * The config with @DATA@, @HTTP@ and @SMTP@ replaced; generalExtra goes into the general section,
     * sections after the gui section, so they may start with more gui keys.
     */
    static Path writeConfig(Path dataDir, int httpPort, int smtpPort, String generalExtra, String sections)
            throws IOException {
        // Each text block ends with a newline, so generalExtra starts on its own line and needs
        // two-space indentation to stay inside general; keys in sections indented by two spaces
        // still belong to gui.
        String yaml = """
                general:
                  dataDirectory: @DATA@
                  adminMailAddress: admin@example.org
                  zoneId: UTC
                  actionDay: 1
                """ + generalExtra + """
                smtp:
                  server: {host: 127.0.0.1, port: @SMTP@, auth: false}
                  account: {address: server@example.org}
                gui:
                  httpPort: @HTTP@
                """ + sections;
        Path config = dataDir.resolve("config.yaml");
        // Placeholders are replaced in the whole text, extras included; with data directory /tmp/d
        // and HTTP port 8080, dataDirectory becomes /tmp/d and httpPort 8080.
        Files.writeString(config, yaml.replace("@DATA@", dataDir.toString()).replace("@HTTP@", String.valueOf(httpPort))
                .replace("@SMTP@", String.valueOf(smtpPort)));
        return config;
    }

    TestServer(Path dataDir, String sections) throws IOException {
        // Draws a separate free port for SMTP and adds no general keys.
        this(dataDir, freePort(), "", sections);
    }

    HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String path, String body) throws IOException, InterruptedException {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    JsonNode getJson(String path) throws IOException, InterruptedException {
        HttpResponse<String> response = get(path);
        // A non-200 status fails with the path as message instead of parsing an error body.
        assertEquals(200, response.statusCode(), path);
        return JSON.readTree(response.body());
    }

    /**
     * Waits until the JSON of the path meets the condition.
     */
    void awaitJson(String path, Predicate<JsonNode> condition) throws InterruptedException {
        await(path, () -> {
            try {
                return condition.test(getJson(path));
            } catch (Exception | AssertionError e) {
                return false;
            }
        });
    }

    static int freePort() {
        // Port 0 lets the operating system pick an unused port; the socket closes at once, so the
        // number was only known to be free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 300 checks with 100 ms sleeps allow roughly thirty seconds plus the time the checks
        // take.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("Timed out waiting for " + what);
    }
}
