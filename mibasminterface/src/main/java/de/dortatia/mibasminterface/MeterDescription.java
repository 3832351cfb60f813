package de.dortatia.mibasminterface;

import java.util.Objects;

/**
 * One meter of the house. The hardware id names the device that delivers its values, such as
 * "meter-1.energy" for the payload key energy of LoRaWAN device meter-1.
 */
public class MeterDescription {
    private String name;
    private String hardwareId;
    private String unit;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MeterDescription that = (MeterDescription) o;
        return Objects.equals(name, that.name) && Objects.equals(hardwareId, that.hardwareId)
                && Objects.equals(unit, that.unit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, hardwareId, unit);
    }
}
