/*
 * Tests HTTP Digest authentication for the admin and mibakus users, the refusal of a single
 * password, and HTTPS with a created or a configured keystore. request makes an unauthenticated
 * call and, on a 401 with a user given, answers the SHA-256 Digest challenge with values computed
 * by hash and param. Passwords appear either in plain text or encrypted by PasswordEncryptor with
 * the key of the data directory. httpsGet talks TLS over a raw socket so that the Host header can
 * be chosen and the server certificate is accepted without checks.
 */
package de.dortatia.mibasmserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dortatia.mibasmserver.util.ConfigurationException;
import de.dortatia.mibasmserver.util.PasswordEncryptor;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Digest authentication with passwords as given or encrypted by -p, and HTTPS.
 */
class SecurityTest {

    /**
     * One client shared by all tests; it keeps no credentials, each Authorization header is set
     * per request.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @TempDir
    Path dataDir;

    private static String hash(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, so %064x pads back to 64 hex digits; a digest
        // starting with byte 0x0a would otherwise start with "a" instead of "0a".
        return String.format("%064x", new BigInteger(1, digest));
    }

    private static String param(String challenge, String name) {
        // The quote is optional, so quoted values like realm and unquoted ones like
        // algorithm=SHA-256 both match; the value ends at the next quote or comma, and null is
        // returned when the name is absent.
        Matcher matcher = Pattern.compile(name + "=\"?([^\",]*)").matcher(challenge);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Asks without credentials, then answers the Digest challenge, as curl --digest does, with SHA-256 as Jetty asks.
     */
    private static int request(TestServer testServer, String method, String path, String user, String password)
            throws Exception {
        URI uri = URI.create("http://127.0.0.1:" + testServer.httpPort + path);
        // POST sends the house description file as body, every other method an empty body; the
        // same publisher serves both requests.
        HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.ofString(
                method.equals("POST") ? Files.readString(Path.of(ApiTest.HOUSE_DESCRIPTION)) : "");
        HttpResponse<String> response = CLIENT.send(HttpRequest.newBuilder(uri).method(method, body).build(),
                HttpResponse.BodyHandlers.ofString());
        String challenge = response.headers().firstValue("WWW-Authenticate").orElse("");
        // Without a user, or when the server does not answer 401, the first status is the result,
        // which is how the unauthenticated 401 is asserted.
        if (user == null || response.statusCode() != 401) {
            return response.statusCode();
        }
        assertTrue(challenge.startsWith("Digest ") && challenge.contains("algorithm=SHA-256"), challenge);
        String realm = param(challenge, "realm");
        String nonce = param(challenge, "nonce");
        // Digest with qop=auth: the first hash covers user, realm and password, the second method
        // and path, and the response hashes both with nonce, the fixed count 00000001, the client
        // nonce and "auth".
        String answer = hash(hash(user + ":" + realm + ":" + password) + ":" + nonce + ":00000001:c0ffee:auth:"
                + hash(method + ":" + path));
        String authorization = String.format("Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", "
                + "qop=auth, nc=00000001, cnonce=\"c0ffee\", response=\"%s\", opaque=\"%s\", algorithm=SHA-256",
                user, realm, nonce, path, answer, param(challenge, "opaque"));
        return CLIENT.send(HttpRequest.newBuilder(uri).method(method, body).header("Authorization", authorization).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode();
    }

    @Test
    void adminMayUseEveryPathMibakusOnlyItsTwo() throws Exception {
        // The admin password is given encrypted with the key of this data directory and must be
        // quoted in the YAML, while the mibakus password is plain.
        String encrypted = PasswordEncryptor.create(dataDir.toFile()).encrypt("admin secret");
        TestServer testServer = new TestServer(dataDir, TestServer.freePort(), "",
                "  adminPassword: \"" + encrypted + "\"\n  mibakusPassword: mibakus-secret\n", "");

        assertEquals(401, request(testServer, "GET", "/api/status", null, null));
        assertEquals(200, request(testServer, "GET", "/api/status", "admin", "admin secret"));
        assertEquals(200, request(testServer, "GET", "/", "admin", "admin secret"));
        // mibakus is expected to reach only the smart meter values and the house description
        // upload; every other path gives 403.
        assertEquals(200, request(testServer, "GET", "/api/smartMetersValues", "mibakus", "mibakus-secret"));
        assertEquals(200, request(testServer, "POST", "/api/housedescription", "mibakus", "mibakus-secret"));
        assertEquals(403, request(testServer, "GET", "/api/status", "mibakus", "mibakus-secret"));
        assertEquals(403, request(testServer, "GET", "/api/logs", "mibakus", "mibakus-secret"));
        // A wrong password or an unknown user answers the challenge and still gets 401.
        assertEquals(401, request(testServer, "GET", "/api/status", "admin", "wrong"));
        assertEquals(401, request(testServer, "GET", "/api/status", "nobody", "admin secret"));
    }

    @Test
    void onePasswordAloneIsRefused() {
        ConfigurationException e = assertThrows(ConfigurationException.class,
                () -> new TestServer(dataDir, TestServer.freePort(), "", "  adminPassword: secret\n", ""));
        assertEquals("Either none or both passwords must be set", e.getMessage());
    }

    /**
     * GET over TLS to the loopback address, with the given Host; the certificate is not checked.
     */
    private static String httpsGet(int port, String host, String path) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // All three methods do nothing, so any server certificate, including one made by keytool
        // or by the server, is accepted.
        context.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            // Connection: close makes the server end the stream after the reply, which lets
            // readAllBytes return.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void httpsWithCreatedKeystoreBesideHttp() throws Exception {
        int httpsPort = TestServer.freePort();
        // Only an HTTPS port is configured, so the server is expected to create https-key.pkcs12
        // in the data directory and to keep serving plain HTTP on the other port.
        TestServer testServer = new TestServer(dataDir, TestServer.freePort(), "", "  httpsPort: " + httpsPort + "\n", "");
        assertTrue(Files.exists(dataDir.resolve("https-key.pkcs12")));
        String response = httpsGet(httpsPort, InetAddress.getLocalHost().getHostName(), "/api/status");
        assertTrue(response.startsWith("HTTP/1.1 200") && response.contains("\"timeZone\":\"UTC\""), response);
        assertEquals(200, testServer.get("/api/status").statusCode());
    }

    @Test
    void httpsWithConfiguredKeystoreAndEncryptedPassword() throws Exception {
        Path keystore = dataDir.resolve("own.p12");
        // keytool of the running JDK creates a PKCS12 keystore with an RSA key for localhost and
        // the store password used below.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "store-secret", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "30").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // The keystore password is configured encrypted; the server must decrypt it to open the
        // keystore.
        String password = PasswordEncryptor.create(dataDir.toFile()).encrypt("store-secret");
        int httpsPort = TestServer.freePort();
        new TestServer(dataDir, TestServer.freePort(), "", "  httpsPort: " + httpsPort + "\n  httpsKeystore: " + keystore
                + "\n  httpsKeystorePassword: \"" + password + "\"\n", "");
        assertTrue(httpsGet(httpsPort, "localhost", "/").contains("<title>mibasmserver</title>"));
        // With a configured keystore, no keystore is created in the data directory.
        assertTrue(!Files.exists(dataDir.resolve("https-key.pkcs12")));
    }
}
