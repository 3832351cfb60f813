/*
 * Builds meter readings for the meters of a house description from device history, converting each
 * to the meter's unit. collectMeterValues handles every meter description: it finds the device by
 * hardware id, gets sorted boundary dates from computeDates, fetches history from the first date
 * until now, and lets collectValues pick one sample per date. getMeterStatusList reports one
 * status per meter instead, holding either the device's current value or the last sample on or
 * before a given day. Every conversion between days and instants uses the zone from Options, so a
 * day runs from local midnight to local midnight.
 */
package de.dortatia.mibasmserver.util;

import de.dortatia.mibasminterface.ContractDescription;
import de.dortatia.mibasminterface.HouseDescription;
import de.dortatia.mibasminterface.MeterDescription;
import de.dortatia.mibasminterface.SmartMeterValue;
import de.dortatia.mibasminterface.SmartMeterValues;
import de.dortatia.mibasminterface.SmartMetersValues;
import de.dortatia.mibasmserver.Options;
import de.dortatia.mibasmserver.devices.Device;
import de.dortatia.mibasmserver.devices.DeviceManager;
import de.dortatia.mibasmserver.devices.MeterSample;
import de.dortatia.mibasmserver.model.MeterStatus;
import de.dortatia.physexpression.PhysUnits;
import de.dortatia.physexpression.PhysValue;

import java.lang.invoke.MethodHandles;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeterValueCollector {

    private final HouseDescription houseDescription;
    private final DeviceManager deviceManager;
    private final Options options;

    static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    public MeterValueCollector(HouseDescription houseDescription, DeviceManager deviceManager, Options options) {
        this.houseDescription = houseDescription;
        this.deviceManager = deviceManager;
        this.options = options;
    }

    /**
     * Adds one SmartMeterValues per map entry, in the map's iteration order; a null house
     * description yields an empty container.
     */
    public SmartMetersValues collectMeterValues() {
        SmartMetersValues smartMetersValues = new SmartMetersValues();
        if (houseDescription != null) {
            houseDescription.getMeterDescriptions().entrySet().stream()
                    .map(this::computeSmartMeterValues)
                    .forEach(smartMetersValues.getMeterValuesList()::add);
        }
        return smartMetersValues;
    }

    /**
     * A null date asks for each device's current value; a non-null date asks for the sample of
     * that day or the nearest earlier one from history.
     */
    public List<MeterStatus> getMeterStatusList(final LocalDate date) {
        List<MeterStatus> result = new ArrayList<>();
        for (Map.Entry<String, MeterDescription> entry: new AllMeterLister(houseDescription).list()) {
            result.add(getMeterStatus(date, entry.getValue()));
        }
        return result;
    }

    /**
     * The description is always set; the value and its timestamp are only filled when a device
     * exists for the hardware id and it returns a sample.
     */
    private MeterStatus getMeterStatus(final LocalDate date, MeterDescription meterDescription) {
        MeterStatus meterStatus = new MeterStatus();
        meterStatus.setMeterDescription(meterDescription);
        final Device device = deviceManager.getDevice(meterDescription.getHardwareId());
        if (device != null) {
            MeterSample sample = getDeviceMeterSample(date, device);
            if (sample != null) {
                sample = transformSample(sample, meterDescription.getUnit());
                if (meterDescription.getUnit() != null && PhysUnits.DEFAULT.canTransform(sample.getValue().getUnit(), meterDescription.getUnit())) {
                    final PhysValue physValue = PhysUnits.DEFAULT.transform(sample.getValue(), meterDescription.getUnit()).truncate(0);
                    sample = new MeterSample(sample.getTimestamp(), physValue);
                }
                meterStatus.setLastValue(sample.getValue().getValue());
                meterStatus.setTimeOfLastValue(sample.getTimestamp());
            }
        }
        return meterStatus;
    }

    /**
     * With a date, only the 7 days before it and the day itself are searched, from local midnight
     * seven days earlier up to one second before the next midnight. A sample dated on the day ends
     * the search; otherwise the last earlier sample seen is kept. With samples on the 5th, 8th and
     * 10th and the 10th as the date, the 10th is returned; without the 10th, the 8th. A device
     * without history yields null when a date is given.
     */
    private MeterSample getDeviceMeterSample(final LocalDate date, final Device device) {
        MeterSample sample = null;
        if (date == null) {
            if (device.getValue().isPresent()) {
                sample = device.getValue().get();
            }
        } else if (device.hasHistory()) {
            final Instant start = localDateToInstant(date.minusDays(7));
            final Instant end = localDateToInstant(date.plusDays(1)).minusSeconds(1);
            final List<MeterSample> history = device.getHistory(start, end);
            for (MeterSample meterSample : history) {
                final LocalDate sampleDate = instantToLocalDate(meterSample.getTimestamp());
                if (sampleDate.equals(date)) {
                    sample = meterSample;
                    break;
                }
                if (sampleDate.isBefore(date)) {
                    sample = meterSample;
                }
            }
        }
        return sample;
    }

    /**
     * A null target unit or a unit PhysUnits cannot convert to leaves the sample unchanged;
     * otherwise the converted value goes through truncate(0) and keeps the original timestamp.
     */
    static MeterSample transformSample(final MeterSample sample, final String toUnit) {
        final String fromUnit = sample.getValue().getUnit();
        if (toUnit != null && PhysUnits.DEFAULT.canTransform(fromUnit, toUnit)) {
            final PhysValue physValue = PhysUnits.DEFAULT.transform(sample.getValue(), toUnit).truncate(0);
            return new MeterSample(sample.getTimestamp(), physValue);
        }
        return sample;
    }

    private SmartMeterValues computeSmartMeterValues(final Map.Entry<String, MeterDescription> entry) {
        SmartMeterValues smartMeterValues = new SmartMeterValues();

        smartMeterValues.setId(entry.getKey());

        // Historical sample values are requested for a number of date values,
        // which depend on the meter ID.
        final Device device = deviceManager.getDevice(entry.getValue().getHardwareId());
        if (device != null) {
            // computeDates always includes the first day of the current month, so dates.get(0)
            // exists and is the earliest date.
            final List<LocalDate> dates = computeDates(entry.getKey(), LocalDate.now());
            final List<MeterSample> samples = device.getHistory(localDateToInstant(dates.get(0)), Instant.now());
            smartMeterValues.getValues().addAll(collectValues(entry.getValue(), samples, dates));
        } else {
            // The entry then carries only its id and this error text, with no values.
            smartMeterValues.setError("Kein Device f\u00fcr smarten Z\u00e4hler gefunden");
        }

        return smartMeterValues;
    }

    /**
     * Samples must be in ascending time order, because sampleIdx only moves forward across all
     * dates. For each date the first sample at or after it is taken, but only if it falls before
     * the next date; the last date has no upper bound. With dates on the 1st and 15th of one month
     * and the 1st of the next, and samples on the 3rd and the next month's 5th, the 1st gets the
     * 3rd, the 15th gets nothing, and the next 1st gets the 5th. The value is reported with the
     * sample's own day, not with the boundary date.
     */
    List<SmartMeterValue> collectValues(
            final MeterDescription meterDescription,
            final List<MeterSample> samples,
            final List<LocalDate> dates) {

        List<SmartMeterValue> result = new ArrayList<>();

        int sampleIdx = 0;
        for (int dateIdx=0; dateIdx<dates.size(); dateIdx++) {

            // Determine date range
            final Instant date = localDateToInstant(dates.get(dateIdx));
            Instant nextDate = null;
            if (dateIdx < dates.size()-1) {
                nextDate = localDateToInstant(dates.get(dateIdx+1));
            }

            // Find first sample at or after the date
            while (sampleIdx < samples.size() && samples.get(sampleIdx).getTimestamp().isBefore(date)) {
                sampleIdx++;
            }
            // Once samples run out, no later date can get a value.
            if (sampleIdx >= samples.size()) {
                // No more samples available
                break;
            }

            final MeterSample sample = samples.get(sampleIdx);
            if (nextDate == null || sample.getTimestamp().isBefore(nextDate)) {
                try {
                    SmartMeterValue smartMeterValue = new SmartMeterValue();
                    smartMeterValue.setDate(instantToLocalDate(sample.getTimestamp()));
                    if ("".equals(sample.getValue().getUnit())) {
                        // a value without unit is taken as is
                        smartMeterValue.setValue(sample.getValue().getValue());
                    } else {
                        // A conversion that fails is caught below, so that date is just left out
                        // of the result.
                        smartMeterValue.setValue(PhysUnits.DEFAULT.transform(sample.getValue(), meterDescription.getUnit()).truncate(0).getValue());
                    }
                    result.add(smartMeterValue);
                } catch (Exception e) {
                    // Five placeholders get six arguments, so SLF4J logs the final e as the
                    // exception with its stack trace.
                    logger.error("Error transforming sample {} of meter {}, date {} to unit {}: {}",
                        sample.getValue(), meterDescription.getName(), instantToLocalDate(sample.getTimestamp()),
                        meterDescription.getUnit(), e, e);
                }
            }
        }

        return result;
    }

    /**
     * For an end date in year Y, the loop adds the first of each month from that month back to
     * January of Y-1 and stops on December of Y-2. Contract starts and the day after each contract
     * end are added for contracts covering this meter when they fall inside that window. The set
     * removes duplicates, and the ascending sort is needed by collectValues.
     */
    List<LocalDate> computeDates(final String id, final LocalDate endDate) {
        Set<LocalDate> dateSet = new HashSet<>();
        // Add first day of the months from January of last year until now
        LocalDate month = endDate.minusDays(endDate.getDayOfMonth()-1);
        while (month.getYear() >= endDate.getYear()-1) {
            dateSet.add(month);
            month = month.minusMonths(1);
        }
        // The loop ends on December before last year; the window starts a month later.
        month = month.plusMonths(1);
        final MeterIdsOfContract meterIdsOfContract = new MeterIdsOfContract(houseDescription);
        for (ContractDescription contract: houseDescription.getContractDescriptions()) {
            // A contract only counts when MeterIdsOfContract lists this meter id for it.
            if (meterIdsOfContract.compute(contract).contains(id)) {
                // Add start and end date, if they are not already in the set and
                // they are within the time window
                if (! contract.getStart().isBefore(month) && ! contract.getStart().isAfter(endDate)) {
                    dateSet.add(contract.getStart());
                }
                if (contract.getEnd() != null && ! contract.getEnd().isBefore(month) && ! contract.getEnd().isAfter(endDate)) {
                    // The day after the end is the boundary, so the next interval begins with the
                    // first sample after the contract's last day.
                    dateSet.add(contract.getEnd().plusDays(1));
                }
            }
        }
        List<LocalDate> result = new ArrayList<>(dateSet);
        result.sort(LocalDate::compareTo);
        return result;
    }

    /**
     * Midnight at the start of the day in the configured zone; for a DST gap at midnight,
     * ZonedDateTime.of shifts the time later by the gap's length.
     */
    Instant localDateToInstant(LocalDate localDate) {
        LocalDateTime localDateTime = LocalDateTime.of(localDate, LocalTime.MIDNIGHT);
        ZonedDateTime zonedDateTime = ZonedDateTime.of(localDateTime, options.getZoneId());
        return zonedDateTime.toInstant();
    }

    LocalDate instantToLocalDate(final Instant instant) {
        ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(instant, options.getZoneId());
        return zonedDateTime.toLocalDate();
    }


}
