/*
 * Carries the state of one alarm as plain data for the status views, with no logic or checks of
 * its own; every field is set only through its setter.
 */
package de.dortatia.mibasmserver.model;

import java.time.Instant;

/**
 * State of one alarm for the status views.
 */
public class AlarmStatus {
    private String name;
    /**
     * Free text; ApiTest sees "configuration-failed" for an alarm whose condition cannot be
     * parsed.
     */
    private String status;
    private Instant lastUpdate;
    private Instant lastRaise;
    private Instant lastClear;
    /**
     * A plain int counter that starts at zero.
     */
    private int raiseCount;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Instant getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Instant lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Instant getLastRaise() {
        return lastRaise;
    }

    public void setLastRaise(Instant lastRaise) {
        this.lastRaise = lastRaise;
    }

    public Instant getLastClear() {
        return lastClear;
    }

    public void setLastClear(Instant lastClear) {
        this.lastClear = lastClear;
    }

    public int getRaiseCount() {
        return raiseCount;
    }

    public void setRaiseCount(int raiseCount) {
        this.raiseCount = raiseCount;
    }
}
