package de.dortatia.mibasmserver.alarms;

/**
 * State of an alarm
 */
public enum AlarmState {

    /**
     * This is the initial state. A first change from here to CLEARED sends no mail.
     */
    UNKNOWN, // Not known yet
    CLEARED, // Condition is not met
    RAISED, // Condition is met
    CONFIGURATION_FAILED, // Setup failed
    EVALUATION_FAILED, // Evaluation of condition failed

}
