package de.dortatia.mibasmserver.model;

import java.time.Instant;

/**
 * One message of a device, as text, with the time it was received.
 */
public class DeviceMessage {
    private Instant timestamp;
    private String message;

    public Instant getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Instant timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
