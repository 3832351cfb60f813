/*
 * Tracks one named alarm: a condition expression over sensor values, its current AlarmState, and
 * timestamps and a count for reporting. The constructor parses the condition with one variable per
 * sensor in the manager's map, then registers a listener on each sensor the condition uses; the
 * listener asks the manager to schedule evaluateAndUpdate. Evaluation maps the result to RAISED or
 * CLEARED, and setState swaps the state atomically and mails the recipients only on a real change.
 * Configuration problems set CONFIGURATION_FAILED directly and send no mail.
 */
package de.dortatia.mibasmserver.alarms;

import de.dortatia.mibasmserver.devices.MeterSample;
import de.dortatia.mibasmserver.sensors.SensorHandler;
import de.dortatia.mibasmserver.util.Html;
import de.dortatia.mibasmserver.util.HtmlMailStyles;
import de.dortatia.physexpression.PhysExpression;
import de.dortatia.physexpression.PhysExpressionBuilder;
import de.dortatia.physexpression.PhysValue;
import de.dortatia.physexpression.SyntaxError;

import java.lang.invoke.MethodHandles;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.JsonNode;

public class AlarmHandler {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    private final AlarmManager manager;
    private final String name;
    private final String recipients;
    private final PhysExpression condition;

    private String failReason = "";
    private final AtomicReference<AlarmState> state = new AtomicReference<>(AlarmState.UNKNOWN);
    private Instant lastUpdate = null;
    private Instant lastRaise = null;
    private Instant lastClear = null;
    private int raiseCount = 0;

    public AlarmHandler(AlarmManager manager, String name, JsonNode description, String adminEmail) {
        this.manager = manager;
        this.name = name;
        // Without a recipients key, the administrator address passed in receives all
        // notifications.
        this.recipients = description.get("recipients") != null ? description.get("recipients").asString() : adminEmail;
        JsonNode condition = description.get("condition");
        if (condition == null) {
            // state.set bypasses setState, so a missing condition is only logged, never mailed.
            state.set(AlarmState.CONFIGURATION_FAILED);
            logger.error("No condition given for alarm {}",name);
            this.condition = null;
        } else {
            this.condition = prepareExpression(condition);
        }
    }

    private PhysExpression prepareExpression(JsonNode condition) {
        PhysExpressionBuilder builder = PhysExpression.builder();
        // Each supplier reads its sensor when the expression is evaluated, not now; a sensor
        // without a sample counts as PhysValue.ZERO, so a condition requiring a value below a
        // positive limit already holds before the first sample arrives.
        manager.getSensorMap().forEach((name, sensor) ->
                builder.withVariable(name, () -> {
                    // Provide current value
                    if (sensor.getValue().isPresent()) {
                        return sensor.getValue().get().getValue();
                    } else {
                        return PhysValue.ZERO;
                    }
                }));
        try {
            PhysExpression result = builder.parse(condition.asString());
            // Register change listener for all included variables
            for (String var : result.getUsedVariables()) {
                // The listener's name is this alarm's field, not the sensor name of the forEach
                // lambda above, so every change of any used sensor schedules this alarm's
                // evaluation.
                manager.getSensorMap().get(var)
                        .addListener(value -> manager.triggerEvaluation(name));
            }
            // All fine
            return result;
        } catch (SyntaxError e) {
            // As with a missing condition, the failure is recorded without setState, so no mail is
            // sent and the handler keeps a null condition.
            state.set(AlarmState.CONFIGURATION_FAILED);
            logger.error("Condition expression in alarm {} contains syntax error {}",name,e.toString());
            return null;
        }
    }

    // Called by scheduler: Evaluate current state and update
    void evaluateAndUpdate() {
        try {
            // Only a result equal to PhysValue.TRUE raises; any other value, a number included,
            // clears the alarm.
            boolean cond = PhysValue.TRUE.equals(condition.evaluate());
            updateState(cond);
            // Set only after a successful evaluation, so it keeps the previous time, or null,
            // while evaluation keeps failing.
            this.lastUpdate = Instant.now();
        } catch (ArithmeticException e) {
            // failReason must be stored before setState, which puts it into the failure mail and
            // into getStateString.
            this.failReason = e.toString();
            setState(AlarmState.EVALUATION_FAILED);
        }
    }

    // Called on update: Record state and provide notifications
    void updateState(boolean conditionValue) {
        setState(conditionValue ? AlarmState.RAISED : AlarmState.CLEARED);
    }

    private void setState(AlarmState alarmState) {
        // getAndSet makes the swap atomic, so among concurrent callers only the one that sees the
        // change notifies; repeating the current state does nothing, e.g. RAISED, RAISED, CLEARED
        // sends two mails and counts one raise.
        AlarmState lastState = state.getAndSet(alarmState);
        if (alarmState != lastState) {
            // At startup a false condition moves silently to CLEARED, but reaching CLEARED from
            // RAISED or EVALUATION_FAILED does send a mail.
            if (lastState == AlarmState.UNKNOWN && alarmState == AlarmState.CLEARED) {
                // No notification for the initial cleared state
                return;
            }
            String subject = null;
            String content = null;
            if (alarmState == AlarmState.RAISED) {
                this.lastRaise = Instant.now();
                // Counts transitions into RAISED, not evaluations that find the condition true.
                this.raiseCount++;
                subject = manager.getServerDescription() + ": Alarm " + name + " raised!";
                content = createRaiseMailContent("Condition for alarm " + this.name + " was raised!");
            } else if (alarmState == AlarmState.CLEARED) {
                this.lastClear = Instant.now();
                subject = manager.getServerDescription() + ": Alarm " + name + " cleared";
                content = Html.tag(HtmlMailStyles.HEADER_TAG).content("Condition for alarm " + this.name + " was cleared").toString();
            } else if (alarmState == AlarmState.EVALUATION_FAILED) {
                subject = manager.getServerDescription() + ": Alarm " + name + " evaluation failed";
                content = Html.tag(HtmlMailStyles.HEADER_TAG).content("Evaluation of condition for alarm " + this.name + " failed: " + failReason).toString();
            } else {
                // Only RAISED, CLEARED and EVALUATION_FAILED have mails; any other target leaves
                // subject null, so nothing is sent.
                logger.error("Illegal alarm state transition: {} --> {}",lastState,alarmState);
            }
            if (subject != null) {
                manager.getMailSession().sendHtmlMail(recipients, subject, null, content);
            }
        }
    }

    /**
     * Builds a header, a short paragraph and a three-column table (sensor name, spacer, value)
     * with one row per variable the condition uses.
     */
    private String createRaiseMailContent(String title) {
        StringBuilder sb = new StringBuilder();
        sb.append(Html.tag(HtmlMailStyles.HEADER_TAG).content(title).toString());
        sb.append(Html.tag("p").content("Current sensor values:").toString());
        Html table = Html.tag("table").style(HtmlMailStyles.STYLE_TABLE);
        Html headerRow = Html.tag("tr");
        headerRow.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL + HtmlMailStyles.STYLE_LEFT).content("Sensor"));
        headerRow.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL)
                .content("&nbsp;"));
        headerRow.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL + HtmlMailStyles.STYLE_RIGHT).content("Value"));
        table.content(headerRow);

        condition.getUsedVariables().forEach(sensorName -> {
            Html row = Html.tag("tr");
            row.content(Html.tag("td").style(HtmlMailStyles.STYLE_LEFT).content(sensorName));
            row.content(Html.tag("td").content("&nbsp;"));
            SensorHandler sensor = manager.getSensorMap().get(sensorName);
            PhysValue value = null;
            if (sensor != null) {
                Optional<MeterSample> sample = sensor.getValue();
                if (sample.isPresent()) {
                    value = sample.get().getValue();
                }
            }
            // A sensor missing from the map or without a sample shows "-" here, although the
            // evaluation treated it as zero.
            row.content(Html.tag("td").style(HtmlMailStyles.STYLE_RIGHT).content(value != null ? value.toString() : "-"));
            table.content(row);
        });
        sb.append(table);
        return sb.toString();
    }

    /**
     * @return the state of this alarm
     */
    public AlarmState getState() {
        return this.state.get();
    }

    public String getStateString() {
        AlarmState state = getState();
        StringBuilder sb = new StringBuilder();
        // EVALUATION_FAILED becomes "evaluation-failed: " followed by failReason; other states are
        // only lowercased and hyphenated, e.g. CONFIGURATION_FAILED gives "configuration-failed".
        sb.append(state.toString().toLowerCase().replace("_","-"));
        if (state == AlarmState.EVALUATION_FAILED) {
            sb.append(": ").append(this.failReason);
        }
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public Instant getLastUpdate() {
        return lastUpdate;
    }

    public Instant getLastRaise() {
        return lastRaise;
    }

    public Instant getLastClear() {
        return lastClear;
    }

    public int getRaiseCount() {
        return raiseCount;
    }
}
