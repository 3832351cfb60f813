/*
 * Checks consumption rules on a fixed November 2026 period: which contract dates cover a month,
 * how a heat reading difference becomes consumption, how degree days come from outdoor temperature
 * samples and how a yearly heat energy is spread over months. compute builds one contract with
 * heat and cold water formulas and a November and December pair of readings, and the tests vary
 * only the contract dates.
 */
package de.dortatia.mibasmserver.consumption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dortatia.mibasminterface.Computation;
import de.dortatia.mibasminterface.ContractDescription;
import de.dortatia.mibasmserver.devices.MeterSample;
import de.dortatia.mibasmserver.meters.MeterReadings;
import de.dortatia.mibasmserver.util.GradTagsZahl;
import de.dortatia.physexpression.PhysValue;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ConsumptionRulesTest {

    /**
     * The two reading dates bound a 30-day period from 1 November to 1 December.
     */
    private static final LocalDate NOVEMBER = LocalDate.of(2026, 11, 1);
    private static final LocalDate DECEMBER = LocalDate.of(2026, 12, 1);

    private static MeterReadings readings(LocalDate date, double heat) {
        MeterReadings readings = new MeterReadings(date);
        // The sample timestamp is fixed at the epoch; only the date given to MeterReadings differs
        // between readings.
        readings.put("heat1", new MeterSample(Instant.EPOCH, heat, "kWh"));
        return readings;
    }

    private static MonthlyConsumption compute(LocalDate start, LocalDate end) {
        ContractDescription contract = new ContractDescription();
        contract.setId("eg");
        contract.setStart(start);
        contract.setEnd(end);
        for (String type : List.of("heat-energy", "cold-water")) {
            Computation computation = new Computation();
            computation.setFormula(type.equals("heat-energy") ? "heat1" : "water1");
            contract.getComputations().put(type, computation);
        }
        // Only the current readings carry water1, so heat1 has both readings and water1 just one.
        MeterReadings current = readings(DECEMBER, 1200);
        current.put("water1", new MeterSample(Instant.EPOCH, 12, "m³"));
        return ConsumptionComputation.builder().withContractDescription(contract)
                .withPreviousMeterReadings(readings(NOVEMBER, 1000)).withCurrentMeterReadings(current)
                .build().compute(450);
    }

    @Test
    void contractMustCoverThePeriodAndMetersNeedBothReadings() {
        MonthlyConsumption consumption = compute(NOVEMBER, null);
        assertEquals(30, consumption.getDays());
        assertEquals(450, consumption.getGtz());
        // 1200 kWh minus 1000 kWh gives 200, printed with six decimals and no space before the
        // unit.
        assertEquals("200.000000kWh", consumption.getHeatEnergyConsumption().toString());
        assertNull(consumption.getColdWaterConsumption(), "water1 has no reading at the start of the period");

        assertNull(compute(NOVEMBER.plusDays(1), null), "starts after the period began");
        // An end on 30 November still covers the period, so the end date counts as included; an
        // end on 29 November does not.
        assertEquals(30, compute(NOVEMBER, DECEMBER.minusDays(1)).getDays());
        assertNull(compute(NOVEMBER, DECEMBER.minusDays(2)), "ends before the period ended");
    }

    @Test
    void degreeDaysFromTheOutdoorHistoryFillAFewMissingDaysOnly() {
        Instant start = NOVEMBER.atStartOfDay().toInstant(ZoneOffset.UTC);
        Instant end = DECEMBER.atStartOfDay().toInstant(ZoneOffset.UTC);
        List<MeterSample> samples = new ArrayList<>();
        for (LocalDate day = NOVEMBER; day.isBefore(DECEMBER); day = day.plusDays(1)) {
            for (int hour : List.of(6, 18)) {
                double temperature = day.getDayOfMonth() <= 10 ? (hour == 6 ? 0 : 10) : 16;
                samples.add(new MeterSample(day.atTime(hour, 0).toInstant(ZoneOffset.UTC), temperature, "°C"));
            }
        }
        // ten days with mean 5 °C below the heating limit of 15 °C count 20 - 5, the warm days nothing
        assertEquals(150, ConsumptionHandler.computeGradTagsZahl(LoggerFactory.getLogger("test"), ZoneOffset.UTC,
                samples, start, end), 0.001);

        // 86400 * 24 seconds is 24 days, so days 1 to 24 keep their samples and days 25 to 30 lose
        // them.
        samples.removeIf(sample -> sample.getTimestamp().isAfter(start.plusSeconds(86400 * 24)));
        assertTrue(Double.isNaN(ConsumptionHandler.computeGradTagsZahl(LoggerFactory.getLogger("test"), ZoneOffset.UTC,
                samples, start, end)), "six days without data");
    }

    @Test
    void yearlyHeatEnergyOfAPeriodAcrossTheYearEndSumsTheMonthsOfBothYears() {
        // DIN 4713 per mille: October 80, November 120, December 160, January 170, February 150, March 130
        assertEquals(8100, GradTagsZahl.yearlyToDurationHeatEnergyAdjust(new PhysValue(10000, "kWh"),
                LocalDate.of(2025, 10, 1), LocalDate.of(2026, 4, 1)).getValue(), 0.001);
    }
}
