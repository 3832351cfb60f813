/*
 * Sends an administrator status mail at startup and then once a day, one minute before the
 * configured action time. The mail is built as HTML from the model's server status, raised alarms
 * and device state. start sends the first mail and arms a one-shot task on the scheduler; run does
 * the check and arms the next one, so each day's run is chained from the previous one. The two
 * device sets carry state between runs: computeChanges compares the devices flagged now against
 * them and then replaces their contents, so each report shows what changed since the last run. The
 * subject ends in "(OK)" or in a "(NOK: ...)" list of the problem sections.
 */
package de.dortatia.mibasmserver.util;

import de.dortatia.mibasmserver.Options;
import de.dortatia.mibasmserver.mail.MailSession;
import de.dortatia.mibasmserver.model.AlarmStatus;
import de.dortatia.mibasmserver.model.LoraDeviceStatus;
import de.dortatia.mibasmserver.model.MibaSmServerModel;
import de.dortatia.mibasmserver.model.ServerStatus;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusMonitor {

    final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    private static final String UPDATE_URL = "https://www.smartmeter-updates.example/update/mibasmserver-latest.txt";

    /**
     * Time of day at which the check fires, read in zoneId; see minutesToNextCheck for how the
     * delay is derived.
     */
    private final LocalTime executionTime;
    private final ZoneId zoneId;
    private final ScheduledExecutorService scheduler;
    private final DailySchedule schedule;
    private final Supplier<String> serverDescriptionSupplier;
    private final MibaSmServerModel model;
    private final MailSession mailSession;

    /**
     * Devices that were inactive at the previous run. It starts empty, so at the first run every
     * inactive device is listed as "Neu"; only computeChanges reads or changes it.
     */
    private final Set<LoraDeviceStatus> inactiveDevices = new HashSet<>();
    /**
     * Same role as inactiveDevices, for devices whose battery is low.
     */
    private final Set<LoraDeviceStatus> lowBatDevices = new HashSet<>();

    public StatusMonitor(Options options, ScheduledExecutorService scheduler,
                         DailySchedule schedule, Supplier<String> serverDescriptionSupplier, 
                         final MibaSmServerModel model, MailSession mailSession) {
        logger.debug("Initializing status handler");
        this.executionTime = options.getActionTime().minusMinutes(1);   // run status check one minute before the action time
        this.zoneId = options.getZoneId();
        this.scheduler = scheduler;
        this.schedule = schedule;
        this.serverDescriptionSupplier = serverDescriptionSupplier;
        this.model = model;
        this.mailSession = mailSession;
    }

    public void start() {
        logger.debug("Send initial status mail");
        // The startup mail has no alarm or device sections, so its subject says "(OK)" unless the
        // operation mode, a development version or an available update adds an entry.
        sendStatusMail("Server startet", null, null, null);
        scheduleNextCheck();
    }

    private void scheduleNextCheck() {
        // One-shot scheduling with a delay in whole minutes; run calls this again at its end to
        // set up the following day.
        scheduler.schedule(this::run, minutesToNextCheck(ZonedDateTime.now(zoneId), executionTime), TimeUnit.MINUTES);
    }

    /**
     * Calculate the minutes left until next check.
     *
     * @param now           the current time
     * @param executionTime the time of the next scheduled check on a day
     * @return the minutes until the first execution time that is more than two minutes after now, also across
     * midnight: the one on the day two minutes from now, else the one on the day after.
     */
    static long minutesToNextCheck(ZonedDateTime now, LocalTime executionTime) {
        // MINUTES.between truncates, so a run can start up to a minute before executionTime. The
        // two-minute margin makes the rescheduling from inside that run pick the next day, so the
        // check is not fired twice.
        ZonedDateTime earliest = now.plusMinutes(2);
        // Example: now 08:00 with execution 09:00 gives earliest 08:02, a run time of 09:00 the
        // same day and 60 minutes. Now 08:58:30 gives earliest 09:00:30; 09:00 that day is not
        // after it, so the run moves to 09:00 the next day, 1441 minutes away after truncation.
        // Across midnight, now 23:59 with execution 00:01 takes the date of earliest, the next
        // day. There 00:01 is not after 00:01, so the day after that is used.
        ZonedDateTime runTime = ZonedDateTime.of(earliest.toLocalDate(), executionTime, now.getZone());
        if (!runTime.isAfter(earliest)) runTime = runTime.plusDays(1);
        return ChronoUnit.MINUTES.between(now, runTime);
    }

    public void run() {
        logger.info("Running status monitor");
        // Both calls run on every pass, before the mail decision, because each one also stores the
        // current set for the next comparison.
        Html inactiveChanges = computeChanges("Inaktive Geräte", LoraDeviceStatus::isInactive, inactiveDevices);
        Html batLowChanges = computeChanges("Geräte mit leerer Batterie", LoraDeviceStatus::isBatteryLow, lowBatDevices);
        // A mail goes out when either device section is non-null or the schedule marks today.
        // Raised alarms alone never trigger one; they are only added to a mail that is being sent
        // anyway.
        if (inactiveChanges != null || batLowChanges != null || schedule.checkDay(LocalDate.now())) {
            sendStatusMail("Statusmail", computeAlarms(), inactiveChanges, batLowChanges);
        }
        // Rescheduled whether or not a mail was sent, which keeps the daily chain going.
        scheduleNextCheck();
    }
    
    /**
     * Returns null when no alarm is raised, and sendStatusMail then adds neither an alarm section
     * nor an "Alarms" entry in the subject. Otherwise it returns a headed two-column table of name
     * and status, with one row per raised alarm in list order.
     */
    private Html computeAlarms() {
        List<AlarmStatus> raised = model.getRaisedAlarmStatusList();
        if (raised.isEmpty()) return null;
        
        Html table = Html.tag("table").style(HtmlMailStyles.STYLE_TABLE);
        Html headerRow = Html.tag("tr");
        headerRow.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content("Name"));
        headerRow.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content("Status"));
        table.content(headerRow);
        raised.forEach(alarmStatus -> {
            Html row = Html.tag("tr");
            row.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL + HtmlMailStyles.STYLE_LEFT).content(alarmStatus.getName()));
            row.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL + HtmlMailStyles.STYLE_LEFT).content(alarmStatus.getStatus()));
            table.content(row);
        });
        
        return Html.tag("div").content(Html.tag(HtmlMailStyles.HEADER_TAG).content("Alarme")).content(table);
    }

    /**
     * Returns null only when no device matches the predicate now and none matched at the last run.
     * The result is therefore non-null on every run while any device stays flagged, and once more
     * in the run after the last one recovers, where that device appears as "OK".
     */
    private Html computeChanges(String title, Predicate<LoraDeviceStatus> predicate, Set<LoraDeviceStatus> lastSet) {

        Set<LoraDeviceStatus> newSet =
                model.getLoraDeviceStatusList().stream().filter(predicate).collect(Collectors.toSet());
        if (newSet.isEmpty() && lastSet.isEmpty()) {
            return null;
        }
        
        Html table = Html.tag("table")
                .style(HtmlMailStyles.STYLE_TABLE);

        Html tr = Html.tag("tr");
        tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content("Status"));
        tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content("Geräte-ID"));
        tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content("Zähler"));
        table.content(tr);
        
        // Rows are grouped in three passes: newly flagged ("Neu"), still flagged ("Weiterhin") and
        // no longer flagged ("OK"), with membership decided by LoraDeviceStatus equality. Example:
        // last {A, B} and now {B, C} give C Neu, B Weiterhin, A OK. Order within each group
        // follows HashSet iteration.
        newSet.stream().filter(loraDeviceStatus -> ! lastSet.contains(loraDeviceStatus))
                .forEach(loraDeviceStatus -> buildRow(table, "Neu", loraDeviceStatus));
        newSet.stream().filter(lastSet::contains).forEach(loraDeviceStatus -> buildRow(table, "Weiterhin", loraDeviceStatus));
        lastSet.stream().filter(loraDeviceStatus -> ! newSet.contains(loraDeviceStatus))
                .forEach(loraDeviceStatus -> buildRow(table, "OK", loraDeviceStatus));

        // The stored set is replaced only after all three passes have read it. Replacing it
        // earlier would turn every current device into "Weiterhin" and drop the "OK" rows.
        lastSet.clear();
        lastSet.addAll(newSet);
        
        return Html.tag("div").content(Html.tag(HtmlMailStyles.HEADER_TAG).content(title)).content(table);
    }

    /**
     * Adds one row holding the change label, the device ID and the names of the meters that use
     * the device, joined with ", ".
     */
    private void buildRow(Html table, String title, LoraDeviceStatus loraDeviceStatus) {
        Html tr = Html.tag("tr");
        tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL_TOP_LINE).content(title));
        tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                .content(loraDeviceStatus.getLoraDevice().getDeviceId()));
        tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                .content(String.join(", ", loraDeviceStatus.getUsingMeterNames())));
        table.content(tr);
    }

    /**
     * Builds the body in a fixed order: version, start time, current time, any non-normal
     * operation mode, alarms, inactive devices, low-battery devices, then the version check. Each
     * problem section adds a short tag to errors, and that list drives the subject suffix.
     */
    private void sendStatusMail(String reason, Html alarms, Html inactiveChanges, Html batLowChanges) {
        StringBuilder subjectBuilder = new StringBuilder();
        subjectBuilder.append(serverDescriptionSupplier.get()).append(": ").append(reason);
        List<String> errors = new ArrayList<>();

        ServerStatus status = model.getServerStatus();
        Html mailContent = Html.tag("div");
        mailContent.content(Html.tag(HtmlMailStyles.HEADER_TAG).content("Examplon Smartmeter Server Version " + status.getVersion()));
        mailContent.content(Html.tag("p").content("Serverstart: " +
                LocalDateTime.ofInstant(status.getServerStartTime(), status.getZoneId())));
        mailContent.content(Html.tag("p").content("Aktuelle Zeit: " +
                LocalDateTime.now(status.getZoneId())));
        Options.OperationMode operationMode = status.getOperationMode();
        if (operationMode != Options.OperationMode.NORMAL) {
            mailContent.content(Html.tag("p").content(Html.tag("span")
                    .style("color: red").content("Operation mode " + operationMode)));
            errors.add("Modus");
        }

        if (alarms != null) {
            mailContent.content(alarms);
            errors.add("Alarms");
        }
        if (inactiveChanges != null) {
            mailContent.content(inactiveChanges);
            errors.add("Inaktiv");
        }
        if (batLowChanges != null) {
            mailContent.content(batLowChanges);
            errors.add("Batterie");
        }

        String currentVersion = status.getVersion();
        // Only versions made of digits and dots, such as 1.4.2, count as published. A null version
        // or one like 1.4.2-SNAPSHOT is shown as a development version, and the update server is
        // not contacted.
        if (currentVersion == null || !currentVersion.matches("[0-9.]+")) {
            // Do not check for update if not published
            mailContent.content(Html.tag("p").content(Html.tag("span").style("color: red")
                    .content("Entwicklerversion: " + currentVersion)));
            errors.add("Entwicklerversion");
        } else {
            String update = checkForUpdate();
            if (update != null) {
                mailContent.content(Html.tag("p").content(Html.tag("span").style("color: red")
                        .content("Update verfügbar auf Version  " + update)));
                errors.add("Update verfügbar");
            }
        }

        // Example: description "X" and reason "Statusmail" with inactive and battery sections give
        // the subject "X: Statusmail (NOK: Inaktiv, Batterie)".
        if (errors.isEmpty()) {
            subjectBuilder.append(" (OK)");
        } else {
            subjectBuilder.append(" (NOK: ").append(String.join(", ", errors)).append(')');
        }

        mailSession.sendHtmlMail(status.getAdminMailAddress(), subjectBuilder.toString(),
                null, mailContent.toString());
    }

    /**
     * Reads the update file in java.util.Properties format and returns its "version" value when
     * that differs from the running version. It returns null when the property is missing, when it
     * equals the current version, or when connecting or reading throws an IOException; that
     * exception is only logged, and the mail is still sent. Any different string counts as an
     * update; versions are not ordered.
     */
    private String checkForUpdate() {
        try {
            URL url = new URL(UPDATE_URL);
            URLConnection uc = url.openConnection();
            uc.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
            Properties properties = new Properties();
            try (InputStream is = uc.getInputStream()) {
                properties.load(is);
            }
            String version = properties.getProperty("version");
            if (version == null) {
                logger.warn("No version found on update server");
                return null;
            }
            if (version.equals(model.getServerStatus().getVersion())) {
                return null;
            }
            return version;
        } catch (IOException e) {
            logger.warn("Could not connect to update server at " + UPDATE_URL, e);
            return null;
        }
    }

}
