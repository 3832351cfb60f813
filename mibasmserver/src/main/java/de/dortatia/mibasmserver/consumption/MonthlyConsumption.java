/*
 * Holds one contract's consumption for one reading period: start and end dates, the day count, the
 * GradTagsZahl and three PhysValue results, plus meter intervals keyed by id. Instances come
 * either from the Builder returned by build(contractId) or from Jackson through the annotated
 * constructor when parse reads a saved file, and save writes them with the shared
 * JsonObjectMapper. In JSON the PhysValue fields travel as strings: private getters write their
 * toString form and the creator constructor turns them back with PhysValue.parse, while the public
 * PhysValue getters are hidden from Jackson. All fields are final, and the interval map is filled
 * only during construction.
 */
package de.dortatia.mibasmserver.consumption;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.dortatia.mibasmserver.util.JsonObjectMapper;
import de.dortatia.physexpression.PhysValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Monthly object consumption.
 */
public class MonthlyConsumption {

    private final String contractId;

    private final LocalDate start;

    private final LocalDate end;

    private final int days;

    /**
     * NaN when no GradTagsZahl could be computed.
     */
    private final double gtz;

    /**
     * null when the contract has no formula for heat energy or its formula failed to evaluate; the
     * same holds for the two water values below.
     */
    private final PhysValue heatEnergyConsumption;

    private final PhysValue warmWaterConsumption;

    private final PhysValue coldWaterConsumption;

    /**
     * Keyed by MeterInterval id, so of two intervals with the same id the one added later replaces
     * the earlier.
     */
    private final Map<String, MeterInterval> meterIntervals = new HashMap<>();

    /**
     * Builder for {@link MonthlyConsumption}.
     */
    public static class Builder {

        /**
         * Set only by the static build(contractId), which can reach this private field from the
         * enclosing class; there is no setter for it.
         */
        private String contractId;
        private LocalDate start;
        private LocalDate end;
        private int days;
        /**
         * Stays NaN unless gtz() is called, so a missing value is not mistaken for zero.
         */
        private double gtz = Double.NaN;
        private PhysValue heatEnergyConsumption;
        private PhysValue warmWaterConsumption;
        private PhysValue coldWaterConsumption;

        private final List<MeterInterval> meterIntervals = new ArrayList<>();

        private Builder() {
        }

        /**
         * Set computation start date.
         *
         * @param start computation start date
         * @return builder instance
         */
        public Builder start(LocalDate start) {
            this.start = start;
            return this;
        }

        /**
         * Set computation end date.
         *
         * @param end computation end date
         * @return builder instance
         */
        public Builder end(LocalDate end) {
            this.end = end;
            return this;
        }

        /**
         * Whole days between start and end as computed by the caller; nothing here checks them
         * against the dates.
         */
        public Builder days(int days) {
            this.days = days;
            return this;
        }

        public Builder gtz(double gtz) {
            this.gtz = gtz;
            return this;
        }


        /**
         * Set the heat energy consumption.
         *
         * @param heatEnergyConsumption heat energy consumption
         * @return builder instance
         */
        public Builder heatEnergyConsumption(PhysValue heatEnergyConsumption) {
            this.heatEnergyConsumption = heatEnergyConsumption;
            return this;
        }

        /**
         * Set the warm water consumption.
         *
         * @param warmWaterConsumption warm water consumption
         * @return builder instance
         */
        public Builder warmWaterConsumption(PhysValue warmWaterConsumption) {
            this.warmWaterConsumption = warmWaterConsumption;
            return this;
        }

        /**
         * Set the cold water consumption.
         *
         * @param coldWaterConsumption cold water consumption
         * @return builder instance
         */
        public Builder coldWaterConsumption(PhysValue coldWaterConsumption) {
            this.coldWaterConsumption = coldWaterConsumption;
            return this;
        }

        public Builder addMeterInterval(MeterInterval meterInterval) {
            this.meterIntervals.add(meterInterval);
            return this;
        }

        /**
         * Intervals are copied into the map after construction, so duplicate ids keep the last one
         * added; no field is null-checked here.
         */
        public MonthlyConsumption build() {
            final MonthlyConsumption result = new MonthlyConsumption(contractId, start, end,
                days, gtz, heatEnergyConsumption, warmWaterConsumption, coldWaterConsumption);

            for (MeterInterval mr : this.meterIntervals) {
                result.meterIntervals.put(mr.getId(), mr);
            }

            return result;
        }
    }

    private MonthlyConsumption(String contractId, LocalDate start, LocalDate end, int days, double gtz,
        PhysValue heatEnergyConsumption, PhysValue warmWaterConsumption, PhysValue coldWaterConsumption) {
        this.contractId = contractId;
        this.start = start;
        this.end = end;
        this.days = days;
        this.gtz = gtz;
        this.heatEnergyConsumption = heatEnergyConsumption;
        this.warmWaterConsumption = warmWaterConsumption;
        this.coldWaterConsumption = coldWaterConsumption;
    }

    /**
     * Used by Jackson when parse reads a file: the three consumption values arrive as strings, a
     * null string stays null, and any other string must be in a form PhysValue.parse accepts.
     */
    @JsonCreator
    private MonthlyConsumption(@JsonProperty("contractId") String contractId,
        @JsonProperty("start") LocalDate start,
        @JsonProperty("end") LocalDate end,
        @JsonProperty("days") int days,
        @JsonProperty("gtz") double gtz,
        @JsonProperty("heatEnergyConsumption") String heatEnergyConsumption,
        @JsonProperty("warmWaterConsumption") String warmWaterConsumption,
        @JsonProperty("coldWaterConsumption") String coldWaterConsumption,
        @JsonProperty("meterIntervals") List<MeterInterval> meterIntervals) {

        // A JSON object whose meterIntervals is missing or null fails here, while an empty array
        // is accepted.
        Objects.requireNonNull(meterIntervals, "map of intervalls may not be null");

        this.contractId = contractId;
        this.start = start;
        this.end = end;
        this.days = days;
        this.gtz = gtz;
        this.heatEnergyConsumption = heatEnergyConsumption != null ? PhysValue.parse(heatEnergyConsumption) : null;
        this.warmWaterConsumption = warmWaterConsumption != null ? PhysValue.parse(warmWaterConsumption) : null;
        this.coldWaterConsumption = coldWaterConsumption != null ? PhysValue.parse(coldWaterConsumption) : null;

        for (MeterInterval meterInterval : meterIntervals) {
            this.meterIntervals.put(meterInterval.getId(), meterInterval);
        }
    }

    /**
     * Get builder for monthly consumption.
     *
     * @param contractId ID of the contract (identifies the object)
     * @return builder instance
     */
    public static Builder build(String contractId) {
        final Builder builder = new Builder();
        builder.contractId = contractId;

        return builder;
    }

    public String getContractId() {
        return contractId;
    }

    /**
     * Written as a JSON array of year, month and day instead of a date string; the end date below
     * is written the same way.
     */
    @JsonFormat(shape = JsonFormat.Shape.ARRAY)
    public LocalDate getStart() {
        return start;
    }

    @JsonFormat(shape = JsonFormat.Shape.ARRAY)
    public LocalDate getEnd() {
        return end;
    }

    public int getDays() {
        return days;
    }

    public double getGtz() {
        return gtz;
    }

    @JsonIgnore
    public PhysValue getHeatEnergyConsumption() {
        return heatEnergyConsumption;
    }

    /**
     * Private but annotated, so Jackson uses it to write the heat value under this property name
     * as its string form; a missing value is written as null.
     */
    @JsonProperty("heatEnergyConsumption")
    private String getHeatEnergyConsumptionString() {
        return heatEnergyConsumption != null ? heatEnergyConsumption.toString() : null;
    }

    @JsonIgnore
    public PhysValue getWarmWaterConsumption() {
        return warmWaterConsumption;
    }

    /**
     * Same string form as the heat value, for warm water.
     */
    @JsonProperty("warmWaterConsumption")
    private String getWarmWaterConsumptionString() {
        return warmWaterConsumption != null ? warmWaterConsumption.toString() : null;
    }

    @JsonIgnore
    public PhysValue getColdWaterConsumption() {
        return coldWaterConsumption;
    }

    /**
     * Same string form as the heat value, for cold water.
     */
    @JsonProperty("coldWaterConsumption")
    private String getColdWaterConsumptionString() {
        return coldWaterConsumption != null ? coldWaterConsumption.toString() : null;
    }

    /**
     * Read-only view over the map values; its order follows the HashMap and is not defined.
     */
    public Collection<MeterInterval> getMeterIntervals() {
        return Collections.unmodifiableCollection(meterIntervals.values());
    }

    /**
     * Returns null when no interval has this id.
     */
    public MeterInterval getMeterInterval(String meterId) {
        return this.meterIntervals.get(meterId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MonthlyConsumption that = (MonthlyConsumption) o;

        // Double.compare treats NaN as equal to NaN, so two records that both lack a GradTagsZahl
        // still compare equal, while 0.0 and -0.0 differ.
        return days == that.days
            && Double.compare(that.gtz, gtz) == 0
            && contractId.equals(that.contractId)
            && start.equals(that.start)
            && end.equals(that.end)
            && Objects.equals(heatEnergyConsumption, that.heatEnergyConsumption)
            && Objects.equals(warmWaterConsumption, that.warmWaterConsumption)
            && Objects.equals(coldWaterConsumption, that.coldWaterConsumption)
            && meterIntervals.equals(that.meterIntervals);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes gtz, and Double.hashCode agrees with Double.compare, so equal
        // objects, NaN included, get equal hashes.
        return Objects.hash(contractId, start, end, days, gtz, heatEnergyConsumption, warmWaterConsumption,
            coldWaterConsumption, meterIntervals);
    }

    @Override
    public String toString() {
        return "MonthlyConsumption{"
            + "contractId='" + contractId + '\''
            + ", start=" + start
            + ", end=" + end
            + ", days=" + days
            + ", gtz=" + gtz
            + ", heatEnergyConsumption=" + heatEnergyConsumption
            + ", warmWaterConsumption=" + warmWaterConsumption
            + ", coldWaterConsumption=" + coldWaterConsumption
            + ", meterIntervals=" + meterIntervals
            + '}';
    }

    public void save(OutputStream outputStream) throws IOException {
        // Pretty-printed JSON through the shared mapper, in the property layout that parse and the
        // creator constructor expect.
        JsonObjectMapper.INSTANCE.writerWithDefaultPrettyPrinter().writeValue(outputStream, this);
    }

    public static MonthlyConsumption parse(InputStream inputStream) throws IOException {
        // Goes through the JsonCreator constructor; the handler's tryRead turns the I/O and
        // Jackson errors thrown here into null.
        return JsonObjectMapper.INSTANCE.readValue(inputStream, MonthlyConsumption.class);
    }
}
