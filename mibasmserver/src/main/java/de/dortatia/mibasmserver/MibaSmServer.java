/*
 * Builds and runs the server and answers the status model queries. The constructor reads the
 * config as JSON when the file name ends in ".json" and as YAML otherwise, starts logging and
 * registers the BouncyCastle providers. setup() then builds the parts from config sections in
 * dependency order, prepare() loads devices once, and run() starts a self-rescheduling action
 * loop. The callers must keep the order constructor, setup, prepare, run. One single-thread
 * scheduled executor is shared by the loop, the MQTT client managers, the mail session and the
 * status monitor. houseDescription can be replaced at runtime, and the handlers read it through
 * suppliers.
 */
package de.dortatia.mibasmserver;

import de.dortatia.mibasminterface.HouseDescription;
import de.dortatia.mibasminterface.SmartMetersValues;
import de.dortatia.mibasmserver.alarms.AlarmManager;
import de.dortatia.mibasmserver.consumption.ConsumptionHandler;
import de.dortatia.mibasmserver.devices.DeviceManager;
import de.dortatia.mibasmserver.devices.MeterSample;
import de.dortatia.mibasmserver.http.HttpServer;
import de.dortatia.mibasmserver.lorawan.LoraDevice;
import de.dortatia.mibasmserver.lorawan.LoraDeviceStatusBuilder;
import de.dortatia.mibasmserver.lorawan.chirp.ChirpDeviceManager;
import de.dortatia.mibasmserver.lorawan.chirp.ChirpMqttClient;
import de.dortatia.mibasmserver.lorawan.chirp.ChirpMqttClientManager;
import de.dortatia.mibasmserver.lorawan.ttn.TtnDeviceManager;
import de.dortatia.mibasmserver.lorawan.ttn.TtnMqttClient;
import de.dortatia.mibasmserver.lorawan.ttn.TtnMqttClientManager;
import de.dortatia.mibasmserver.mail.MailQueue;
import de.dortatia.mibasmserver.mail.MailSession;
import de.dortatia.mibasmserver.mail.SmtpServer;
import de.dortatia.mibasmserver.meters.MetersHandler;
import de.dortatia.mibasmserver.model.AlarmStatus;
import de.dortatia.mibasmserver.model.DeviceMessage;
import de.dortatia.mibasmserver.model.LoraConnectionStatus;
import de.dortatia.mibasmserver.model.LoraDeviceStatus;
import de.dortatia.mibasmserver.model.LoraSubDeviceStatus;
import de.dortatia.mibasmserver.model.MeterStatus;
import de.dortatia.mibasmserver.model.MibaSmServerModel;
import de.dortatia.mibasmserver.model.SensorStatus;
import de.dortatia.mibasmserver.model.ServerStatus;
import de.dortatia.mibasmserver.sensors.SensorHandler;
import de.dortatia.mibasmserver.sensors.SensorManager;
import de.dortatia.mibasmserver.util.ActionRunCheck;
import de.dortatia.mibasmserver.util.MeterValueCollector;
import de.dortatia.mibasmserver.util.PasswordEncryptor;
import de.dortatia.mibasmserver.util.StatusMonitor;
import de.dortatia.mibasmserver.util.Storage;
import de.dortatia.mibasmserver.util.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Security;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.dataformat.yaml.YAMLMapper;

public class MibaSmServer implements MibaSmServerModel {
    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    /**
     * Fixed when the object is built and reported as the start time in getServerStatus.
     */
    private final Instant serverStartTime = Instant.now();
    private final JsonNode configuration;
    private final PasswordEncryptor passwordEncryptor;
    private Options options;
    private ActionRunCheck actionRunCheck;
    private DeviceManager deviceManager;
    private HouseDescription houseDescription;
    private HttpServer httpServer;
    private MailQueue mailQueue;
    private MailSession mailSession;
    private MetersHandler metersHandler;
    private ConsumptionHandler consumptionHandler;
    private Storage storage;
    /**
     * The TTN and ChirpStack fields stay null unless the config has a matching section, so every
     * reader checks them for null first.
     */
    private TtnDeviceManager ttnDeviceManager = null;
    private TtnMqttClientManager ttnMqttClientManager = null;
    private ChirpDeviceManager chirpDeviceManager = null;
    private ChirpMqttClientManager chirpMqttClientManager = null;
    private SensorManager sensorManager;
    private AlarmManager alarmManager;
    private StatusMonitor statusMonitor;
    /**
     * Its single thread runs scheduled tasks one at a time, so a long action delays mail, MQTT and
     * status work queued on the same executor.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private final String currentVersion;

    public MibaSmServer(File configFile, PasswordEncryptor passwordEncryptor) throws IOException {
        boolean isJson = configFile.getName().endsWith(".json");
        ObjectMapper mapper = isJson ? JsonMapper.builder().build() : YAMLMapper.builder().build();
        configuration = mapper.readTree(configFile);

        this.passwordEncryptor = passwordEncryptor;
        currentVersion = CommandLine.getCurrentVersion();
        // currentVersion is assigned before this call because startLogging writes it into the
        // start banner.
        startLogging();

        // Positions 1 and 2 put BouncyCastle ahead of the built-in providers, so JCE and JSSE
        // lookups that name no provider get BouncyCastle first.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        Security.insertProviderAt(new BouncyCastleJsseProvider(), 2);
    }

    private void startLogging() {
        // Replaces the java.util.logging root handlers with the SLF4J bridge. The root level
        // FINEST hands every record on, and the SLF4J backend does the filtering.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
        java.util.logging.Logger.getLogger("").setLevel(Level.FINEST);

        logger.info("==== Start mibasmserver version {} ====", currentVersion);
        logger.info("JVM {} {}; java home {}", System.getProperty("java.vm.vendor"), System.getProperty("java.vm.version"),
                System.getProperty("java.home"));
        logger.info("OS {} {} {}", System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version"));
    }

    /**
     * Order matters here. Options comes first because it sets the time zone and feeds storage. The
     * house description is loaded before the handlers that read it. Mail is set up before
     * ConsumptionHandler, AlarmManager and StatusMonitor, which take mailSession. Sensors come
     * before alarms, which get the sensor handlers.
     */
    void setup() {
        options = new Options(configuration.get("general"));
        TimeUtil.setZoneId(options.getZoneId());
        // The second argument is 3,600,000 ms, which is one hour.
        actionRunCheck = new ActionRunCheck(options.getActionTime(), 60 * 60 * 1000);

        storage = new Storage(options);
        houseDescription = storage.readHouseDescription();

        setupGui(configuration.get("gui"));
        deviceManager = new DeviceManager();
        // Each LoRa client manager starts at once and its device manager is registered, so
        // deviceManager.getDevices() also covers those devices.
        if (configuration.has("ttn")) {
            ttnDeviceManager = new TtnDeviceManager(options);
            ttnMqttClientManager = new TtnMqttClientManager(configuration.get("ttn"), ttnDeviceManager, executorService);
            ttnMqttClientManager.start();
            deviceManager.addDeviceManager(ttnDeviceManager);
        }
        if (configuration.has("chirpStack")) {
            chirpDeviceManager = new ChirpDeviceManager(options);
            chirpMqttClientManager = new ChirpMqttClientManager(configuration.get("chirpStack"), chirpDeviceManager, executorService);
            chirpMqttClientManager.start();
            deviceManager.addDeviceManager(chirpDeviceManager);
        }
        // An smtp section is required. Without one, configuration.get returns null and setupMail
        // throws a NullPointerException on smtp.get.
        setupMail(configuration.get("smtp"));

        // The lambda reads the field each time it is called, so a description set by
        // updateHouseDescription reaches the handlers without rebuilding them.
        metersHandler = new MetersHandler(deviceManager, () -> houseDescription, options);
        consumptionHandler = new ConsumptionHandler(deviceManager, mailSession, () -> houseDescription, options, currentVersion);

        sensorManager = new SensorManager(configuration.get("sensors"), options.getOutdoorTemperature(), deviceManager::getDevice);

        alarmManager = new AlarmManager(configuration.get("alarms"), sensorManager.getSensorHandlers(), options.getAdminMailAddress(),
                mailSession, this::getServerDescription);

        // getServerDescription is passed as a method reference, so each mail gets the description
        // current at send time.
        statusMonitor = new StatusMonitor(options, executorService, options.getStatusMailSchedule(), this::getServerDescription, this,
                mailSession);
        statusMonitor.start();

        logger.debug("Setup completed");
    }

    /**
     * The result of getDevices() is thrown away, so the call matters only for its effects. An
     * IOException here ends startup.
     */
    void prepare() throws IOException {
        deviceManager.getDevices();
    }

    void run() {
        logger.info("Startup completed");

        // In ACTION_AFTER_START test mode the action runs once on the calling thread and its mails
        // are sent before the loop starts.
        if (options.isInTestMode(Options.OperationMode.ACTION_AFTER_START)) {
            LocalDate today = LocalDate.now();
            action(today);
            mailSession.sendQueuedMails();
        }

        // run() returns right away. From here on, the work happens on the executor thread.
        executorService.submit(this::scheduleAction);
    }

    private void scheduleAction() {
        LocalDateTime now = LocalDateTime.now(options.getZoneId());
        LocalDate today = now.toLocalDate();
        // Whether today counts as done comes from meter readings being present for today, not from
        // an in-memory flag.
        boolean alreadyRunToday = metersHandler.hasMeterReadings(today);

        long delay = actionRunCheck.millisToNextActionOrPoll(now, alreadyRunToday);
        logger.debug("ActionRunCheck with alreadyRun {} results in delay {}", alreadyRunToday, delay);
        // A delay of 0 means the action is due now. After it runs, the next delay is computed from
        // the same now, counted as already run. A failed action is logged, and the loop goes on.
        if (delay == 0) {
            try {
                action(today);
            } catch (RuntimeException e) {
                logger.error("Action failed", e);
            }

            delay = actionRunCheck.millisToNextActionOrPoll(now, true);
        }
        // Queued mails are sent on every pass, including polling passes where no action ran.
        mailSession.sendQueuedMails();
        logger.debug("Scheduled next action in {}", Duration.ofMillis(delay));
        // Each pass schedules exactly one next pass, which keeps the loop going.
        executorService.schedule(this::scheduleAction, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Meters are read every time. Consumption is computed only from the configured action day of
     * the month on; for example, with actionDay 5, day 3 stops after the readings and day 5 or
     * later goes on. Every exception, including IOException, is wrapped in a RuntimeException for
     * scheduleAction to catch.
     */
    private void action(LocalDate today) {
        try {
            logger.info("Starting action");
            deviceManager.getDevices();

            metersHandler.readMeters(today);

            if (today.getDayOfMonth() < options.getActionDay()) {
                return;
            }

            // metersHandler::tryRead is handed over as the reader, and
            // computeConsumptionIfRequired decides whether any work is due.
            consumptionHandler.computeConsumptionIfRequired(metersHandler::tryRead);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Without a gui section no HTTP server is created and httpServer stays null.
     */
    private void setupGui(JsonNode guiConfig) {
        if (guiConfig != null) {
            httpServer = new HttpServer(this, options.getDataDirectory(), passwordEncryptor);
            httpServer.setupHttp(guiConfig);
            httpServer.start();
        }
    }

    /**
     * The queue, the session and the SMTP connection are built from the "server" and "account"
     * entries of the smtp section.
     */
    private void setupMail(JsonNode smtp) {
        mailQueue = new MailQueue(options);
        SmtpServer smtpServer = new SmtpServer(smtp.get("server"));
        mailSession = new MailSession(smtp.get("account"), mailQueue, executorService);
        mailSession.connect(smtpServer);
    }


    /*
     * MibaSmServerModel
     */

    @Override
    public ServerStatus getServerStatus() {
        ServerStatus serverStatus = new ServerStatus();
        serverStatus.setServerStartTime(serverStartTime);
        serverStatus.setOperationMode(options.getOperationMode());
        serverStatus.setHouseName(houseDescription != null ? houseDescription.getName() : null);
        serverStatus.setVersion(currentVersion);
        serverStatus.setAdminMailAddress(options.getAdminMailAddress());
        serverStatus.setZoneId(options.getZoneId());

        // Mail counters and the queue size are filled in only once the mail session exists.
        if (mailSession != null) {
            serverStatus.setMailSendAttempts(mailSession.getMailSendAttempts());
            serverStatus.setMailSendFailures(mailSession.getMailSendFailures());
            serverStatus.setLastMailSendFailure(mailSession.getLastMailSendFailure());
            serverStatus.setMailQueueSize(mailQueue.size());
        }

        // Connection states from both LoRa backends go into one map keyed by client name. The
        // ChirpStack loop runs second, so its entry replaces a TTN entry with the same key.
        if (ttnMqttClientManager != null) {
            for (Map.Entry<String, TtnMqttClient> entry : ttnMqttClientManager.getTtnClients().entrySet()) {
                LoraConnectionStatus loraConnectionStatus = new LoraConnectionStatus();
                loraConnectionStatus.setConnected(entry.getValue().isConnected());
                loraConnectionStatus.setFailure(entry.getValue().getFailure());

                serverStatus.getLoraStati().put(entry.getKey(), loraConnectionStatus);
            }
        }
        if (chirpMqttClientManager != null) {
            for (Map.Entry<String, ChirpMqttClient> entry : chirpMqttClientManager.getChirpClients().entrySet()) {
                LoraConnectionStatus loraConnectionStatus = new LoraConnectionStatus();
                loraConnectionStatus.setConnected(entry.getValue().isConnected());
                loraConnectionStatus.setFailure(entry.getValue().getFailure());

                serverStatus.getLoraStati().put(entry.getKey(), loraConnectionStatus);
            }
        }

        // Raised alarm names are joined with ", ", for example "A, B". With no raised alarms the
        // field is left unset.
        List<AlarmStatus> raisedAlarms = getRaisedAlarmStatusList();
        if (!raisedAlarms.isEmpty()) {
            serverStatus.setRaisedAlarms(raisedAlarms.stream().map(AlarmStatus::getName).collect(Collectors.joining(", ")));
        }

        return serverStatus;
    }

    @Override
    public List<MeterStatus> getMeterStatusList(LocalDate date) {
        // A new collector is built on each call, so it sees the current house description.
        MeterValueCollector meterValueCollector = new MeterValueCollector(houseDescription, deviceManager, options);
        return meterValueCollector.getMeterStatusList(date);
    }

    @Override
    public List<LoraDeviceStatus> getLoraDeviceStatusList() {
        LoraDeviceStatusBuilder builder = new LoraDeviceStatusBuilder(houseDescription, sensorManager.getSensors());
        return getLoraDevices().values().stream()
                .map(builder::buildStatus)
                .collect(Collectors.toList());
    }

    @Override
    public List<LoraSubDeviceStatus> getLoraSubDeviceStatusList(String deviceId) {
        // An unknown device id returns null, not an empty list.
        LoraDevice loraDevice = getLoraDevices().get(deviceId);
        if (loraDevice == null) {
            return null;
        }

        LoraDeviceStatusBuilder builder = new LoraDeviceStatusBuilder(houseDescription, sensorManager.getSensors());
        return builder.buildSubDeviceList(loraDevice);
    }

    @Override
    public List<DeviceMessage> getLoraDeviceMessages(String deviceId, String subDevice) {
        LoraDevice loraDevice = getLoraDevices().get(deviceId);
        if (loraDevice == null) {
            return null;
        }

        LoraDeviceStatusBuilder builder = new LoraDeviceStatusBuilder(houseDescription, sensorManager.getSensors());
        return builder.buildMessageList(loraDevice, subDevice);
    }

    @Override
    public List<SensorStatus> getSensorStatusList() {
        return sensorManager.getSensorStatusList();
    }

    @Override
    public List<MeterSample> getSensorValues(String name) {
        SensorHandler sensorHandler = sensorManager.getSensor(name);
        if (sensorHandler != null) {
            // Returns the whole history from the epoch to now. An unknown sensor name gives an
            // empty list.
            return sensorHandler.getHistory(Instant.EPOCH, Instant.now());
        }
        return Collections.emptyList();
    }

    @Override
    public List<AlarmStatus> getAlarmStatusList() {
        // An empty list is returned while alarmManager is not yet built.
        return alarmManager != null ? alarmManager.getAlarmStatusList() : Collections.emptyList();
    }

    @Override
    public List<AlarmStatus> getRaisedAlarmStatusList() {
        return alarmManager != null ? alarmManager.getRaisedAlarmStatusList() : Collections.emptyList();
    }

    @Override
    public void updateHouseDescription(HouseDescription houseDescription) {
        // The argument must not be null, since equals is called on it. An equal description
        // changes nothing and is not saved again.
        if (!houseDescription.equals(this.houseDescription)) {
            logger.info("Received updated house description");
            this.houseDescription = houseDescription;
            storage.saveHouseDescription(this.houseDescription);
        }

    }

    @Override
    public SmartMetersValues getSmartMetersValues() {
        MeterValueCollector meterValueCollector = new MeterValueCollector(houseDescription, deviceManager, options);

        SmartMetersValues smartMetersValues = meterValueCollector.collectMeterValues();
        // Any mode other than NORMAL, and a recorded mail failure, are both reported through the
        // error field of the result.
        if (options.getOperationMode() != Options.OperationMode.NORMAL) {
            smartMetersValues.setError("Operation mode ist " + options.getOperationMode());
        }
        if (mailSession != null && mailSession.getLastMailSendFailure() != null) {
            smartMetersValues.setError("Fehler beim Mail-Versand: " + mailSession.getLastMailSendFailure());
        }

        return smartMetersValues;
    }


    /**
     * A fresh map is built on each call. When the same device id appears in both backends, the
     * ChirpStack entry wins because it is added last.
     */
    private Map<String, LoraDevice> getLoraDevices() {
        Map<String, LoraDevice> result = new HashMap<>();
        if (ttnDeviceManager != null) {
            result.putAll(ttnDeviceManager.getLoraDevices());
        }
        if (chirpDeviceManager != null) {
            result.putAll(chirpDeviceManager.getLoraDevices());
        }
        return result;
    }

    /**
     * With a house description the text names the house. Without one it names the local host, or a
     * fixed fallback text when the host name cannot be resolved.
     */
    private String getServerDescription() {
        StringBuilder sb = new StringBuilder();
        sb.append("MibaSmServer ");
        if (houseDescription != null) {
            sb.append("für ").append(houseDescription.getName());
        } else {
            String hostname = "unbekanntem Host";
            try {
                hostname = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ignored) {
            }
            sb.append("auf ").append(hostname);
        }
        return sb.toString();
    }

}
