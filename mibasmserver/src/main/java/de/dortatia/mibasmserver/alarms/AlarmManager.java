/*
 * Creates one AlarmHandler per property of the alarms configuration and runs all their evaluations
 * on a single scheduler thread, so evaluations never overlap. Each alarm is first evaluated one
 * minute after construction; afterwards, sensor listeners call triggerEvaluation, which queues
 * another evaluation almost at once. Handlers take the sensor map, mail session and server
 * description from here, and status lists for reporting are built from the handlers' getters.
 */
package de.dortatia.mibasmserver.alarms;

import de.dortatia.mibasmserver.mail.MailSession;
import de.dortatia.mibasmserver.model.AlarmStatus;
import de.dortatia.mibasmserver.sensors.SensorHandler;

import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

public class AlarmManager {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());
    private final Map<String,AlarmHandler> alarmHandlers = new HashMap<>();

    private final Map<String, SensorHandler> sensorMap;
    private final MailSession mailSession;
    private final Supplier<String> serverDescriptionSupplier;

    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread result = new Thread(r);
        result.setName("alarm-executor");
        // Being a daemon, this thread does not keep the JVM alive.
        result.setDaemon(true);
        return result;
    });

    public AlarmManager(JsonNode configuration, Map<String, SensorHandler> sensorMap, String adminEmail, MailSession mailSession,
                        Supplier<String> serverDescriptionSupplier) {
        // These fields must be assigned before the loop below, because each AlarmHandler
        // constructor already calls getSensorMap on this partly built manager.
        this.sensorMap = sensorMap;
        this.mailSession = mailSession;
        this.serverDescriptionSupplier = serverDescriptionSupplier;
        // A null configuration yields a manager with no alarms and empty status lists.
        if (configuration != null) {
            for (Map.Entry<String, JsonNode> entry : configuration.properties()) {
                String name = entry.getKey();
                JsonNode description = entry.getValue();
                AlarmHandler alarmHandler = new AlarmHandler(this, name, description, adminEmail);
                alarmHandlers.put(name, alarmHandler);
                executorService.schedule(alarmHandler::evaluateAndUpdate, 1, TimeUnit.MINUTES);
            }
        }
    }

    public Map<String, SensorHandler> getSensorMap() {
        return sensorMap;
    }

    public List<AlarmStatus> getAlarmStatusList() {
        return getAlarmStatusList(alarm -> true);
    }

    public List<AlarmStatus> getRaisedAlarmStatusList() {
        // Keeps everything except CLEARED and UNKNOWN, so configuration and evaluation failures
        // are listed alongside raised alarms.
        return getAlarmStatusList(alarm -> alarm.getState() != AlarmState.CLEARED &&
                alarm.getState() != AlarmState.UNKNOWN);
    }

    private List<AlarmStatus> getAlarmStatusList(Predicate<AlarmHandler> filter) {
        try {
            // Sorted by name ignoring case, so "beta" and "Alpha" come out as Alpha, beta; any
            // exception while collecting is logged, and an empty list is returned instead.
            return alarmHandlers.values().stream()
                    .filter(filter)
                    .sorted(Comparator.comparing(AlarmHandler::getName,String::compareToIgnoreCase))
                    .map(alarm -> {
                        AlarmStatus status = new AlarmStatus();
                        status.setName(alarm.getName());
                        status.setStatus(alarm.getStateString());
                        status.setLastUpdate(alarm.getLastUpdate());
                        status.setLastRaise(alarm.getLastRaise());
                        status.setLastClear(alarm.getLastClear());
                        status.setRaiseCount(alarm.getRaiseCount());
                        return status;
                    })
                    .toList();
        } catch (Exception e) {
            logger.error("Exception collecting alarms: {}",e,e);
            return Collections.EMPTY_LIST;
        }
    }

    MailSession getMailSession() {
        return mailSession;
    }

    // Schedule evaluation of an alarm (called by sensor listeners)
    void triggerEvaluation(String alarmName) {
        AlarmHandler alarmHandler = alarmHandlers.get(alarmName);
        if (alarmHandler == null) {
            this.logger.error("Unknown alarm name {}",alarmName);
        } else {
            // The 1 ms delay only queues the run on the single thread; several sensor changes may
            // queue several runs, which is harmless because setState acts only on a change of
            // state.
            executorService.schedule(alarmHandler::evaluateAndUpdate, 1, TimeUnit.MILLISECONDS);
        }
    }

    String getServerDescription() {
        // Queried on every call, so each mail carries the supplier's current description.
        return this.serverDescriptionSupplier.get();
    }
}
