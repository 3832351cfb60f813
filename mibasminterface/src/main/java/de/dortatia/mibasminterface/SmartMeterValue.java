/*
 * Pairs a date with a double reading in a mutable bean; it defines no equals, so two instances
 * compare by identity.
 */
package de.dortatia.mibasminterface;

import java.time.LocalDate;

/**
 * The value of a meter on a date.
 */
public class SmartMeterValue {
    private LocalDate date;
    private double value;

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
