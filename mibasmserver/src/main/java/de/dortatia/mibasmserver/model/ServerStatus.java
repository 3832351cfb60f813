/*
 * Mutable snapshot of the server's state for the JSON status view: version and start time,
 * operation mode, house name, admin mail address, time zone, mail sending counters, LoRa
 * connection status per key, and a text of raised alarms. Jackson writes the properties with
 * indexes 1 to 6 in that order. The zone object is hidden and is written instead as its string id
 * under timeZone.
 */
package de.dortatia.mibasmserver.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.dortatia.mibasmserver.Options;

import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

public class ServerStatus {

    private String version;
    private Instant serverStartTime;
    private Options.OperationMode operationMode;
    private String houseName;
    private String adminMailAddress;
    private ZoneId zoneId;
    /**
     * The mail counters and the queue size start at zero and change only through their setters;
     * nothing in this class increments them.
     */
    private int mailSendAttempts = 0;
    private int mailSendFailures = 0;
    private String lastMailSendFailure;
    private int mailQueueSize = 0;
    /**
     * Created once and never replaced. There is no setter, so entries go into the map that
     * getLoraStati returns.
     */
    private final Map<String, LoraConnectionStatus> loraStati = new HashMap<>();

    private String raisedAlarms;

    @JsonProperty(index = 1)
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @JsonProperty(index = 2)
    public Instant getServerStartTime() {
        return serverStartTime;
    }

    public void setServerStartTime(Instant serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    @JsonProperty(index = 3)
    public Options.OperationMode getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(Options.OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    @JsonProperty(index = 4)
    public String getHouseName() {
        return houseName;
    }

    public void setHouseName(String houseName) {
        this.houseName = houseName;
    }

    @JsonProperty(index = 5)
    public String getAdminMailAddress() {
        return adminMailAddress;
    }

    public void setAdminMailAddress(String adminMailAddress) {
        this.adminMailAddress = adminMailAddress;
    }

    @JsonIgnore
    public ZoneId getZoneId() {
        return zoneId;
    }

    public void setZoneId(ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    @JsonProperty(value="timeZone", index = 6)
    private String getTimeZone() {
        return zoneId.toString();
    }

    public int getMailSendAttempts() {
        return mailSendAttempts;
    }

    public void setMailSendAttempts(int mailSendAttempts) {
        this.mailSendAttempts = mailSendAttempts;
    }

    public int getMailSendFailures() {
        return mailSendFailures;
    }

    public void setMailSendFailures(int mailSendFailures) {
        this.mailSendFailures = mailSendFailures;
    }

    public String getLastMailSendFailure() {
        return lastMailSendFailure;
    }

    public void setLastMailSendFailure(String lastMailSendFailure) {
        this.lastMailSendFailure = lastMailSendFailure;
    }

    public int getMailQueueSize() {
        return mailQueueSize;
    }

    public void setMailQueueSize(int mailQueueSize) {
        this.mailQueueSize = mailQueueSize;
    }

    /**
     * Returns the live map, not a copy, so changes made through it show up in this status and in
     * its JSON.
     */
    public Map<String, LoraConnectionStatus> getLoraStati() {
        return loraStati;
    }

    public String getRaisedAlarms() {
        return raisedAlarms;
    }

    public void setRaisedAlarms(String alarms) {
        this.raisedAlarms = alarms;
    }
}
