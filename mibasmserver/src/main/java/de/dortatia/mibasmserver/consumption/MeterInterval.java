/*
 * Identifies a meter's share of a monthly consumption by its id alone. Jackson builds the
 * immutable instance through the JsonCreator constructor from an "id" property, and equality and
 * hash use only the id, so it works as a map key.
 */
package de.dortatia.mibasmserver.consumption;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A meter's part of a monthly consumption, kept by meter id.
 */
public class MeterInterval {

    private final String id;

    @JsonCreator
    public MeterInterval(@JsonProperty("id") String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((MeterInterval) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
