package de.dortatia.mibasminterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The values of one meter, or the error that kept them from being collected.
 */
public class SmartMeterValues {
    private String id;
    private List<SmartMeterValue> values = new ArrayList<>();
    private String error;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the live list, never null.
     */
    public List<SmartMeterValue> getValues() {
        return values;
    }

    public void setValues(List<SmartMeterValue> values) {
        this.values = Objects.requireNonNull(values);
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
