/*
 * Mutable holder for one LoRa connection state, as kept in the loraStati map of ServerStatus: a
 * connected flag that is false until set, and a failure text that is null until set.
 */
package de.dortatia.mibasmserver.model;

public class LoraConnectionStatus {
    private boolean connected;
    private String failure;

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getFailure() {
        return failure;
    }

    public void setFailure(String failure) {
        this.failure = failure;
    }

}
