/*
 * Holds a list of per-meter value records plus an optional error text, and converts the whole
 * object to and from indented JSON through one shared Jackson mapper. Jackson reaches the two
 * properties through the bean getters and setters, so save or toJsonString output can be read back
 * by either parse method.
 */
package de.dortatia.mibasminterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

public class SmartMetersValues {
    private List<SmartMeterValues> meterValuesList = new ArrayList<>();
    private String error;

    public List<SmartMeterValues> getMeterValuesList() {
        return meterValuesList;
    }

    public void setMeterValuesList(List<SmartMeterValues> meterValuesList) {
        // A null list is rejected here, which keeps getMeterValuesList non-null; the given list is
        // stored as passed, not copied.
        Objects.requireNonNull(meterValuesList);
        this.meterValuesList = meterValuesList;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        // String concatenation prints an unset error as error='null'.
        return "SmartMetersvalues{" +
                "meterValuesList=" + meterValuesList +
                ", error='" + error + '\'' +
                '}';
    }

    /*
     * JSON helpers
     */

    // Properties are written in declaration order, not alphabetically.
    static final ObjectMapper objectMapper = JsonMapper.builder()
            .configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, false)
            .build();

    /**
     * Writes the same indented text that toJsonString returns, but straight into the given stream.
     */
    public void save(OutputStream outputStream) throws IOException {
        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(outputStream, this);
    }

    public String toJsonString() throws IOException {
        return objectMapper.writerWithDefaultPrettyPrinter()
                .writeValueAsString(this);
    }

    /**
     * Builds a new instance from the stream's JSON, filling properties through the setters.
     */
    public static SmartMetersValues parse(InputStream inputStream) throws IOException {
        return objectMapper.readValue(inputStream, SmartMetersValues.class);
    }

    public static SmartMetersValues parse(String text) throws IOException {
        return objectMapper.readValue(text, SmartMetersValues.class);
    }

}
