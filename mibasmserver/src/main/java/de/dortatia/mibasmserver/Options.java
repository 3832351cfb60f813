/*
 * Reads the server settings from a parsed JSON configuration object once, at construction, and
 * keeps them immutable. adminMailAddress is mandatory, and the data directory (default /data) must
 * exist as a readable, writable directory. Every other key goes through getConfigField, which
 * falls back to a default when the key is absent or JSON null and otherwise applies a converter.
 * Any rejected value ends construction with an exception, so no partly filled instance exists.
 */
package de.dortatia.mibasmserver;

import de.dortatia.mibasmserver.util.ConfigurationException;
import de.dortatia.mibasmserver.util.DailySchedule;

import java.io.File;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.function.Function;

import tools.jackson.databind.JsonNode;

/**
 * Options for the server
 */
public class Options {

    private static final String DATA_DIRECTORY = "dataDirectory";
    private static final String ADMIN_MAIL_ADDRESS = "adminMailAddress";

    public static final String DEFAULT_DATA_DIRECTORY = "/data";

    /**
     * Order matters: isInTestMode compares ordinals, so NORMAL < MAIL_TO_ADMIN <
     * ACTION_AFTER_START, and reordering the constants changes its answers.
     */
    public enum OperationMode {
       NORMAL, MAIL_TO_ADMIN, ACTION_AFTER_START;

       static OperationMode fromText(String text) {
           Objects.requireNonNull(text);
           for (OperationMode value : OperationMode.values()) {
               // Underscores and hyphens are removed from both sides and case is ignored, so
               // "mail-to-admin", "MailToAdmin" and "MAIL_TO_ADMIN" all select MAIL_TO_ADMIN; a
               // null text fails earlier with NullPointerException.
               if (value.name().replaceAll("[_-]","").equalsIgnoreCase(text.replaceAll("[_-]",""))) {
                   return value;
               }
           }
           throw new ConfigurationException("Unknown value for OperationMode");
       }
    }

    private final String adminMailAddress;
    private final File dataDirectory;
    private final LocalTime actionTime;
    private final int actionDay;
    private final ZoneId zoneId;
    private final OperationMode operationMode;
    private final boolean verboseDevices;
    private final String outdoorTemperature;
    private final String replyTo;
    private final String bcc;
    private final DailySchedule statusMailSchedule;

    public Options(JsonNode config) throws ConfigurationException {
        // Mandatory options
        if ( ! config.hasNonNull(ADMIN_MAIL_ADDRESS)) {
            throw new ConfigurationException("No administrator mail address given");
        }
        adminMailAddress = config.get(ADMIN_MAIL_ADDRESS).asString();
        // Other options
        String dataDirectory = DEFAULT_DATA_DIRECTORY;
        if (config.hasNonNull(DATA_DIRECTORY)) {
            dataDirectory = config.get(DATA_DIRECTORY).asString();
        }
        this.dataDirectory = new File(dataDirectory);
        // A path that exists but is a plain file, or that lacks read or write permission for the
        // process, is rejected just like a missing one.
        if ( ! this.dataDirectory.exists() || ! this.dataDirectory.isDirectory() ||
            ! this.dataDirectory.canRead() || ! this.dataDirectory.canWrite() ) {
            throw new ConfigurationException("Data directory " + dataDirectory + " not found or not accessible");
        }
        // Default is 08:00; seconds and smaller units are dropped, so "07:30:45" becomes 07:30,
        // and text that LocalTime.parse cannot read fails with its DateTimeParseException.
        this.actionTime = getConfigField(config,"actionTime",LocalTime.of(8,0),
                n -> LocalTime.parse(n.asString()).truncatedTo(ChronoUnit.MINUTES));
        // Default 2; the node's string form goes through Integer.parseInt, so a non-integer value
        // fails with NumberFormatException.
        this.actionDay = getConfigField(config,"actionDay",2,n -> Integer.parseInt(n.asString()));
        // Any failure of ZoneId.of, such as an unknown region id, is rethrown as
        // ConfigurationException naming the offending text; when the key is absent, the JVM's
        // default zone is used.
        this.zoneId = getConfigField(config,"zoneId",ZoneId.systemDefault(),f -> {
            String zoneIdText = f.asString();
            try {
                return ZoneId.of(zoneIdText);
            } catch (Exception e) {
                throw new ConfigurationException("Error in zoneId " + zoneIdText + ": "+e);
            }
        });
        this.operationMode = getConfigField(config,"operationMode",OperationMode.NORMAL,n -> OperationMode.fromText(n.asString()));
        this.verboseDevices = getBooleanConfigField(config,"verboseDevices");
        this.outdoorTemperature = getStringConfigField(config,"outdoorTemperature");
        this.replyTo = getStringConfigField(config,"replyTo");
        this.bcc = getStringConfigField(config,"bcc");
        // The default DailySchedule is constructed even when the key is present, because arguments
        // are evaluated before getConfigField runs.
        this.statusMailSchedule = getConfigField(config, "statusMailSchedule", new DailySchedule("m1/1"),
                n -> new DailySchedule(n.asString()));
    }

    private <T> T getConfigField(JsonNode config, String name, T defVal, Function<JsonNode,T> converter) {
        if (config.hasNonNull(name)) {
            return converter.apply(config.get(name));
        } else {
            return defVal;
        }
    }

    private boolean getBooleanConfigField(JsonNode config, String name) {
        return getConfigField(config,name,false,JsonNode::asBoolean);
    }

    private String getStringConfigField(JsonNode config, String name) {
        // Default null, so getOutdoorTemperature, getReplyTo and getBcc return null when their
        // keys are absent.
        return getConfigField(config,name,null,JsonNode::asString);
    }

    public String getAdminMailAddress() {
        return adminMailAddress;
    }

    public File getDataDirectory() {
        return dataDirectory;
    }

    public LocalTime getActionTime() {
        return actionTime;
    }

    public int getActionDay() {
        return actionDay;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public OperationMode getOperationMode() {
        return operationMode;
    }

    /**
     * Test if the mode returned by {@link #getOperationMode()} is the same or higher in the enumeration
     */
    public boolean isInTestMode(OperationMode operationMode) {
        // Example: in mode MAIL_TO_ADMIN (ordinal 1), passing NORMAL or MAIL_TO_ADMIN gives true
        // and ACTION_AFTER_START (ordinal 2) gives false; NORMAL mode answers true only for
        // NORMAL.
        return this.operationMode.ordinal() >= operationMode.ordinal();
    }

    public boolean isVerboseDevices() {
        return verboseDevices;
    }

    public String getOutdoorTemperature() {
        return outdoorTemperature;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getBcc() {
        return bcc;
    }

    public DailySchedule getStatusMailSchedule() {
        return statusMailSchedule;
    }
}
