/*
 * Tests the mails the server sends, using a GreenMail SMTP server in this JVM and, for device
 * data, a Moquette MQTT broker that the server's TTN connection uses. Each test fills a JUnit
 * temporary data directory and starts one or more TestServer instances aimed at the local SMTP
 * port. It then waits on GreenMail's received messages, matched by subject through mail or
 * TestServer.await. The helpers subject, to and html read the subject, the first TO recipient and
 * the first body part of a mail. stop runs after every test and shuts down GreenMail, and the
 * broker when one was started.
 */
package de.dortatia.mibasmserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dortatia.mibasmserver.util.StatusMonitor;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import io.moquette.broker.Server;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;

/**
 * The mails of the server, received by an SMTP server in this JVM.
 */
class MailTest {

    @TempDir
    Path dataDir;

    /**
     * Both ports are picked when the test instance is built, before GreenMail or the broker run,
     * so the configuration written later can name them.
     */
    private final int smtpPort = TestServer.freePort();
    private final int brokerPort = TestServer.freePort();
    /**
     * GreenMail is only set up here; each test starts it when it needs it, which lets the queue
     * test first see the SMTP server down.
     */
    private GreenMail greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
    /**
     * Stays null unless startAlarmServer ran, hence the null check in stop.
     */
    private Server broker;

    @AfterEach
    void stop() {
        greenMail.stop();
        if (broker != null) {
            broker.stopServer();
        }
    }

    /**
     * Waits for a received mail whose subject contains the text.
     */
    private MimeMessage mail(String subject) throws Exception {
        // A lambda cannot assign a local variable, so the match is kept in an AtomicReference;
        // peek stores each match, and findFirst stops the stream at the first one.
        AtomicReference<MimeMessage> result = new AtomicReference<>();
        TestServer.await("mail " + subject, () -> Arrays.stream(greenMail.getReceivedMessages())
                .filter(m -> subject(m).contains(subject)).peek(result::set).findFirst().isPresent());
        return result.get();
    }

    /**
     * Wraps the checked exception of getSubject so that the call can be used inside stream filter
     * lambdas.
     */
    private static String subject(MimeMessage mail) {
        try {
            return mail.getSubject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String to(MimeMessage mail) throws Exception {
        return mail.getRecipients(Message.RecipientType.TO)[0].toString();
    }

    private static String html(MimeMessage mail) throws Exception {
        // Expects multipart content whose first part is the HTML text as a String; any other
        // content type fails the cast.
        return (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
    }

    /**
     * A server with device heating-1 known from its data file, a sensor on it and an alarm.
     */
    private TestServer startAlarmServer() throws Exception {
        greenMail.start();
        broker = LoraWanTest.startBroker(brokerPort);
        Files.createDirectories(dataDir.resolve("ttn"));
        // The file name is the current UTC year-month plus the device id, and it holds one reading
        // of 20 °C received at UTC midnight today, so heating-1 is known before any MQTT message
        // arrives.
        Files.writeString(dataDir.resolve("ttn/" + YearMonth.now(ZoneOffset.UTC) + "-heating-1.data"),
                "{\"receivedAt\":\"" + LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC)
                        + "\",\"readings\":{\"temperature\":20,\"unit\":\"°C\"}}\n");
        // A text block cannot hold variables, so @PORT@ is replaced by the broker port; wrongUnit
        // compares the °C sensor with a kWh limit, which the tests expect to fail evaluation,
        // while overheat triggers above 70 °C.
        return new TestServer(dataDir, smtpPort, "", """
                ttn:
                  test-ttn: {url: "tcp://127.0.0.1:@PORT@"}
                sensors:
                  flowTemperature: {device: heating-1.temperature, unit: °C}
                alarms:
                  overheat: {condition: flowTemperature > 70 °C, recipients: alarm@example.org}
                  wrongUnit: {condition: flowTemperature > 70 kWh, recipients: alarm@example.org}
                """.replace("@PORT@", String.valueOf(brokerPort)));
    }

    /**
     * Only the first entry of the alarm status list is checked.
     */
    private void awaitAlarm(TestServer testServer, String status) throws InterruptedException {
        testServer.awaitJson("/api/alarmStatusList", alarms -> alarms.get(0).get("status").asString().equals(status));
    }

    @Test
    void alarmMailsOnRaiseAndClear() throws Exception {
        TestServer testServer = startAlarmServer();
        // Publishing only after the TTN client is connected keeps the uplink from reaching the
        // broker before the server subscribes.
        LoraWanTest.awaitConnected(testServer, "test-ttn");
        LoraWanTest.publishTtn(brokerPort, "heating-1", "up", "{\"temperature\": 75, \"unit\": \"°C\"}");
        // A reading of 75 °C makes both alarms evaluate: wrongUnit fails with a unit error and
        // overheat is raised because 75 > 70.
        assertTrue(html(mail("Alarm wrongUnit evaluation failed")).contains("Cannot transform unit kWh to °C"));
        MimeMessage raised = mail("Alarm overheat raised!");
        assertEquals("alarm@example.org", to(raised));
        assertTrue(html(raised).contains("75"));
        awaitAlarm(testServer, "raised");

        // 50 °C is below the 70 °C limit, so overheat is expected to clear.
        LoraWanTest.publishTtn(brokerPort, "heating-1", "up", "{\"temperature\": 50, \"unit\": \"°C\"}");
        assertEquals("alarm@example.org", to(mail("Alarm overheat cleared")));
        awaitAlarm(testServer, "cleared");
        JsonNode alarm = testServer.getJson("/api/alarmStatusList").get(0);
        // The temperature crossed the limit once (20, 75, 50), so one raise is expected and both
        // timestamps are set.
        assertEquals(1, alarm.get("raiseCount").asInt());
        assertFalse(alarm.get("lastRaise").isNull());
        assertFalse(alarm.get("lastClear").isNull());
    }

    @Test
    void statusMailsOnStartAndWithDeviceProblemsAndRaisedAlarms() throws Exception {
        TestServer testServer = startAlarmServer();
        // The admin address is not in the YAML passed by startAlarmServer, so it comes from the
        // configuration TestServer writes.
        MimeMessage start = mail("Server startet");
        assertEquals("admin@example.org", to(start));
        assertTrue(html(start).contains("Version"));

        LoraWanTest.awaitConnected(testServer, "test-ttn");
        // 80 °C raises overheat, and the test expects a battery value of 5 to list heating-1 among
        // devices with an empty battery.
        LoraWanTest.publishTtn(brokerPort, "heating-1", "up", "{\"temperature\": 80, \"unit\": \"°C\", \"battery\": 5}");
        // meter-9 only joins and sends no readings; the status mail is expected to list it as
        // inactive.
        LoraWanTest.publishTtn(brokerPort, "meter-9", "join", "{}");
        awaitAlarm(testServer, "raised");
        testServer.awaitJson("/api/loraDeviceStatusList", devices -> devices.size() == 2);
        // The status monitor is reached through reflection and run directly, so the status mail
        // goes out now instead of at its scheduled time.
        Field field = MibaSmServer.class.getDeclaredField("statusMonitor");
        field.setAccessible(true);
        ((StatusMonitor) field.get(testServer.server)).run();

        MimeMessage status = mail("Statusmail");
        assertTrue(status.getSubject().contains("Alarms, Inaktiv, Batterie"), status.getSubject());
        String html = html(status);
        assertTrue(html.contains("Inaktive Geräte") && html.contains("meter-9"), html);
        assertTrue(html.contains("Geräte mit leerer Batterie") && html.contains("heating-1"), html);
        assertTrue(html.contains("overheat"), html);
    }

    /**
     * Writes one file per date in the meters directory with a heat and a water reading, both
     * timestamped at that date's UTC midnight; a double such as 1000 is written as "1000.0".
     */
    private static void writeReadings(Path dir, LocalDate date, double heat, double water) throws Exception {
        long time = date.atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        Files.writeString(dir.resolve("meters/" + date + "-meter-readings.json"), """
                {"date": "%s", "readings": {"heat1": {"timestamp": %d, "value": "%s kWh"},
                                             "water1": {"timestamp": %d, "value": "%s m³"}}}"""
                .formatted(date, time, heat, time, water));
    }

    @Test
    void consumptionOfLastMonthIsStoredAndMailedPerContract() throws Exception {
        greenMail.start();
        LocalDate thisMonth = LocalDate.now().withDayOfMonth(1);
        LocalDate lastMonth = thisMonth.minusMonths(1);
        // Each operation mode gets its own data directory and server, so the two runs do not share
        // state.
        for (String mode : List.of("normal", "mail-to-admin")) {
            Path dir = Files.createDirectories(dataDir.resolve(mode));
            Files.copy(Path.of(ApiTest.HOUSE_DESCRIPTION), dir.resolve("housedescription.json"));
            Files.createDirectories(dir.resolve("meters"));
            // 1000 kWh at the start of last month and 1200 kWh at the start of this month give the
            // 200 kWh asserted below.
            writeReadings(dir, lastMonth, 1000, 10);
            writeReadings(dir, thisMonth, 1200, 12.5);
            Files.createDirectories(dir.resolve("ttn"));
            StringBuilder outdoor = new StringBuilder();
            // One outdoor reading of 5.0 °C at noon UTC for every day of last month.
            for (LocalDate day = lastMonth; day.isBefore(thisMonth); day = day.plusDays(1)) {
                outdoor.append("{\"receivedAt\":\"").append(day.atTime(12, 0).toInstant(ZoneOffset.UTC))
                        .append("\",\"readings\":{\"temperature\":5.0,\"unit\":\"°C\"}}\n");
            }
            Files.writeString(dir.resolve("ttn/" + YearMonth.from(lastMonth) + "-outdoor-1.data"), outdoor);

            // With actionTime 00:00 the test expects the monthly consumption action to run after
            // start; the mails carry replyTo and, in mail-to-admin mode, go to the admin.
            new TestServer(dir, smtpPort, """
                      actionTime: "00:00"
                      operationMode: %s
                      outdoorTemperature: outdoor-1.temperature
                      replyTo: verwaltung@example.org
                    """.formatted(mode), """
                    ttn:
                      test-ttn: {url: "tcp://127.0.0.1:%d"}
                    """.formatted(brokerPort));
            // The subject holds the German month name of last month followed by its year.
            String subject = "Verbrauchsinformation " + lastMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMANY));
            TestServer.await("consumption mails", () -> Arrays.stream(greenMail.getReceivedMessages())
                    .filter(m -> subject(m).contains(subject)).count() == 2);

            // One consumption file is written per unit and month, here for eg and og.
            String file = Files.readString(dir.resolve("consumption/" + YearMonth.from(lastMonth) + "-eg.json"));
            assertTrue(file.contains("\"heatEnergyConsumption\" : \"200.000000kWh\""), file);
            // With 5 °C on each day, gtz is expected to be 15.0 per day of the month, e.g. 15.0 ×
            // 30 = 450.0 for a 30-day month.
            assertTrue(file.contains("\"gtz\" : " + 15.0 * lastMonth.lengthOfMonth()), file);
            assertTrue(Files.exists(dir.resolve("consumption/" + YearMonth.from(lastMonth) + "-og.json")));

            MimeMessage[] mails = Arrays.stream(greenMail.getReceivedMessages())
                    .filter(m -> subject(m).contains(subject)).toArray(MimeMessage[]::new);
            // The order of received mails is not fixed, so the tenant mail is picked by its
            // subject and the other one is the letter.
            MimeMessage tenant = mails[0].getSubject().contains("Wohnung EG") ? mails[0] : mails[1];
            MimeMessage letter = tenant == mails[0] ? mails[1] : mails[0];
            assertEquals(mode.equals("normal") ? "mieter@example.org" : "admin@example.org", to(tenant));
            assertEquals(mode.equals("normal") ? "verwaltung@example.org" : "admin@example.org", to(letter));
            String html = html(tenant);
            assertTrue(html.contains("Zählerstände") && html.contains("in dieser Mail") && html.contains("Vergleich"), html);
            html = html(letter);
            assertTrue(html.contains("Verbrauchsberechnungen") && html.contains("in diesem Brief") && html.contains("Beispiel"), html);
            // Emptied so that the count of two mails in the next mode is not met by this mode's
            // mails.
            greenMail.purgeEmailFromAllMailboxes();
        }

        // A file where the meter readings directory belongs makes the action fail
        Path broken = Files.createDirectories(dataDir.resolve("broken"));
        Files.writeString(broken.resolve("meters"), "");
        Files.copy(Path.of(ApiTest.HOUSE_DESCRIPTION), broken.resolve("housedescription.json"));
        new TestServer(broken, smtpPort, "  actionTime: \"00:00\"\n", "")
                .awaitJson("/api/logs", logs -> logs.toString().contains("Action failed"));
    }

    @Test
    void mailsStayQueuedWhileSmtpIsDownAndGoOutOnceItIsUp() throws Exception {
        // GreenMail is not started yet, so every send attempt fails to connect.
        TestServer testServer = new TestServer(dataDir, smtpPort, "", "");
        testServer.awaitJson("/api/status", status -> status.get("mailSendFailures").asInt() > 0);
        JsonNode status = testServer.getJson("/api/status");
        assertTrue(status.get("mailSendAttempts").asInt() >= status.get("mailSendFailures").asInt());
        assertTrue(status.get("lastMailSendFailure").asString().contains("Couldn't connect"));
        // The failed mail stays queued, both in the status and as one file in the mailqueue
        // directory.
        assertEquals(1, status.get("mailQueueSize").asInt());
        assertEquals(1, dataDir.resolve("mailqueue").toFile().list().length);

        greenMail.start();
        // A truncated JSON file placed in the queue before a second server starts on the same
        // directory.
        Files.writeString(dataDir.resolve("mailqueue/broken.json"), "{\"to\": \"admin@example.org\", \"subj");
        new TestServer(dataDir, smtpPort, "", "");
        // Two mails are expected to arrive while the truncated file is not sent.
        TestServer.await("queued mails sent", () -> greenMail.getReceivedMessages().length == 2);
        // Afterwards the queue is expected to hold only the broken file, renamed with a leading
        // dot.
        TestServer.await("queue emptied, the broken mail hidden",
                () -> Arrays.equals(new String[] {".broken.json"}, dataDir.resolve("mailqueue").toFile().list()));
    }
}
