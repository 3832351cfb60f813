package de.dortatia.mibasmserver.util;

import de.dortatia.mibasmserver.devices.MeterSample;
import de.dortatia.physexpression.PhysValue;

import java.lang.invoke.MethodHandles;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compute 'Grad Tags Zahl' value (German; degree day sum) for contract.
 */
public class GradTagsZahl
{
	private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

	/**
	 * Result of heat energy adjustment.
	 */
	public static class AdjustResult
	{
		/**
		 * gtz1 and gtz2 hold the values actually used, which are the DIN figures when
		 * isDin4713Used is true.
		 */
		public final PhysValue adjustedValue;

		public final double gtz1;
		public final double gtz2;
		public final boolean isDin4713Used;

		private AdjustResult(PhysValue adjustedValue, double gtz1, double gtz2, boolean isDin4713Used)
		{
			this.adjustedValue = adjustedValue;
			this.gtz1 = gtz1;
			this.gtz2 = gtz2;
			this.isDin4713Used = isDin4713Used;
		}
	}

	/**
	 * Per mille monthly 'Grad Tage Zahl' (GTZ) for Germany.
	 *
	 * <p>From DIN 4713.
	 */
	private static final double[] DIN_4713_MONTHLY_PER_MILLE = {0, 170, 150, 130, 80, 40, 40.0 / 3, 40.0 / 3, 40.0 / 3, 30, 80, 120, 160};

	private final ZoneId zoneId;

	public GradTagsZahl(ZoneId zoneId)
	{
		this.zoneId = zoneId;
	}

	public GradTagsZahl()
	{
		// Day and month boundaries then follow the JVM default zone.
		zoneId = ZoneId.systemDefault();
	}

	/**
	 * Do the job with default (DIN 4713) temperatures.
	 *
	 * @param dayMeans one month of daily means
	 * @return degree day sum
	 */
	public double compute(List<MeterSample> dayMeans)
	{
		// Heating limit 15 °C, room temperature 20 °C.
		return compute(dayMeans, 15, 20);
	}

	/**
	 * Compute degree day sum (ger.: 'Grad-Tags-Zahl', GTZ), "Gradtagszahl").
	 *
	 * <p>Data records with timestamp before first day of month will be ignored.
	 *
	 * <p>Missing data records for complete days will be computed like the nearest
	 * previous ones. If there are no data records for the first days, the mean
	 * temperature of the first data record is used for these days.
	 *
	 * <p>If there are more than 5 missing days <tt>Double.NaN</tt> will be returned.
	 *
	 * @param dayMeans monthly list of daily means
	 * @param limitTemperature for heating limit temperature in °C
	 * @param roomTemperature in reference room in standard conditions in °C
	 * @return degree day sum or Double.Nan if computation was not possible
	 */
	public double compute(List<MeterSample> dayMeans, double limitTemperature, double roomTemperature)
	{
		double result = 0;
		Set<String> missingDaySet = new HashSet<>();
		// Empty input gives NaN, like too many missing days.
		if (dayMeans.isEmpty())
		{
			logger.warn("No daily mean values given");
			return Double.NaN;
		}
		// The month is taken from the first sample, and samples from the following month onwards
		// end the loop.
		Instant nextDay = TimeUtil.startOfLocalMonth(dayMeans.get(0).getTimestamp(), zoneId);
		// Seeds gap filling, so days before the first sample use its temperature.
		double lastTemperature = dayMeans.get(0).getValue().getValue();
		Instant nextMonth = TimeUtil.startOfNextLocalMonth(nextDay, zoneId);
		for (MeterSample dayMean : dayMeans)
		{
			Instant thisDay = TimeUtil.startOfLocalDay(dayMean.getTimestamp(), zoneId);
			if (!thisDay.isBefore(nextMonth))
			{
				break;
			}
			// Each day without a sample repeats the last known temperature and is recorded as
			// missing.
			while (nextDay.isBefore(thisDay) && nextDay.isBefore(nextMonth))
			{
				// Add computation for missing day
				result += compute(lastTemperature, limitTemperature, roomTemperature);
				missingDaySet.add(Integer.toString(LocalDate.ofInstant(nextDay, zoneId).getDayOfMonth()));
				nextDay = TimeUtil.startOfNextLocalDay(nextDay);
			}
			// A second sample for a day already counted, or a sample older than nextDay, fails
			// this test and is ignored.
			if (nextDay.equals(thisDay))
			{
				// Add regular entry
				result += compute(dayMean.getValue().getValue(), limitTemperature, roomTemperature);
				nextDay = TimeUtil.startOfNextLocalDay(nextDay);
				lastTemperature = dayMean.getValue().getValue();
			}
		}
		while (nextDay.isBefore(nextMonth))
		{
			// Add days after last valid date until end of month
			result += compute(lastTemperature, limitTemperature, roomTemperature);
			missingDaySet.add(Integer.toString(LocalDate.ofInstant(nextDay, zoneId).getDayOfMonth()));
			nextDay = TimeUtil.startOfNextLocalDay(nextDay);
		}
		List<String> missingDays = new ArrayList<>(missingDaySet);
		// Day numbers are strings, so they are compared numerically for the log, e.g. 2 before 10.
		missingDays.sort((o1, o2) -> Integer.parseInt(o1) - Integer.parseInt(o2));
		// Filled-in days count even though their values were already summed. Six or more gives
		// NaN.
		if (missingDaySet.size() > 5)
		{
			logger.warn("Too many days without data: {}", String.join(",", missingDays));
			return Double.NaN;
		}
		if (missingDays.isEmpty())
		{
			logger.info("Result of GradTagsZahl computation: {}", result);
		}
		else
		{
			logger.info("Result of GradTagsZahl computation: {}; missing days: {}", result, String.join(",", missingDays));
		}
		return result;
	}

	/**
	 * Compute degree day ratio adjustment for heat energy value.
	 *
	 * <p>If one of the input values is NaN or not positive, default monthly DIN 4713 degree-day numbers for Germany are used.
	 *
	 * @param heatEnergy heat energy (usually a difference from last to newest value)
	 * @param date1 actual date
	 * @param gtz1 actual degree-day number
	 * @param date2 reference date
	 * @param gtz2 reference degree-day number
	 * @return adjusted energy value with units and info if DIN 4713 degree-day numbers for Germany are used
	 */
	public static AdjustResult monthlyHeatEnergyAdjust(PhysValue heatEnergy, LocalDate date1, double gtz1, LocalDate date2, double gtz2)
	{
		boolean isDin4713Used = false;
		// If either value is NaN, zero or negative, both are replaced by DIN per-mille figures for
		// their months, so the ratio compares like with like.
		if (Double.isNaN(gtz1) || Double.isNaN(gtz2) || gtz1 <= 0 || gtz2 <= 0)
		{
			// Use default degree-day number for month
			gtz1 = DIN_4713_MONTHLY_PER_MILLE[date1.getMonthValue()];
			gtz2 = DIN_4713_MONTHLY_PER_MILLE[date2.getMonthValue()];
			isDin4713Used = true;
		}
		// Scales by gtz2 / gtz1. For example, 1000 in January (170) referred to April (80) gives
		// 1000 / 170 * 80 ≈ 470.6.
		PhysValue adjustedValue = heatEnergy.div(new PhysValue(gtz1, "")).mult(new PhysValue(gtz2, ""));
		return new AdjustResult(adjustedValue, gtz1, gtz2, isDin4713Used);
	}

	/**
	 * Compute monthly heat energy from yearly heat energy value.
	 *
	 * @param yearlyHeatEnergy heat energy for year
	 * @param date month to use monthly value for
	 * @return monthly heat energy for that month
	 */
	public static PhysValue yearlyToMonthlyHeatEnergyAdjust(PhysValue yearlyHeatEnergy, LocalDate date)
	{
		// Per mille becomes a fraction. For example, a yearly 10000 in January gives 10000 * 0.170
		// = 1700.
		double gtz = DIN_4713_MONTHLY_PER_MILLE[date.getMonthValue()];
		return yearlyHeatEnergy.mult(new PhysValue(gtz / 1000, ""));
	}

	/**
	 * Compute contract duration heat energy from yearly heat energy value.
	 *
	 * @param yearlyHeatEnergy heat energy for year
	 * @param start start date
	 * @param end end date
	 * @return heat energy for period
	 */
	public static PhysValue yearlyToDurationHeatEnergyAdjust(PhysValue yearlyHeatEnergy, LocalDate start, LocalDate end)
	{
		PhysValue result = new PhysValue(0, yearlyHeatEnergy.getUnit());
		// A reversed or zero-length period yields zero in the unit of the yearly value.
		if (!end.isAfter(start))
		{
			return result;
		}
		// Months follow each other from start's month, across the year end if the period does, up
		// to the last month that begins before end.
		for (LocalDate firstOfMonth = start.withDayOfMonth(1); end.isAfter(firstOfMonth); firstOfMonth = firstOfMonth.plusMonths(1))
		{
			LocalDate firstOfNextMonth = firstOfMonth.plusMonths(1);
			long days = firstOfMonth.until(firstOfNextMonth, ChronoUnit.DAYS);
			// The month's share is reduced pro rata for days before start and days from end on,
			// since end is exclusive. For example, start on January 11 and end on February 1 give
			// 0.170 - 10/31 * 0.170 ≈ 0.115.
			double fractionMonth = DIN_4713_MONTHLY_PER_MILLE[firstOfMonth.getMonthValue()] / 1000;
			double fractionStart = 0;
			if (start.isAfter(firstOfMonth))
			{
				fractionStart = firstOfMonth.until(start, ChronoUnit.DAYS) / (double)days * fractionMonth;
			}
			double fractionEnd = 0;
			if (end.isBefore(firstOfNextMonth))
			{
				fractionEnd = end.until(firstOfNextMonth, ChronoUnit.DAYS) / (double)days * fractionMonth;
			}
			result = result.add(yearlyHeatEnergy.mult(new PhysValue(fractionMonth - fractionStart - fractionEnd, "")));
		}
		return result;
	}

	/**
	 * Compute degree day sum increment.
	 *
	 * @param meanTemperature determine for
	 * @param limitTemperature for heating limit temperature in °C
	 * @param roomTemperature in reference room in standard conditions in °C
	 * @return Grad tage zahl (degree days) value
	 */
	private static double compute(double meanTemperature, double limitTemperature, double roomTemperature)
	{
		// Only days colder than the limit count, adding room minus mean. With 15 and 20, a mean of
		// 5 adds 15 and a mean of 16 adds 0.
		return meanTemperature < limitTemperature ? roomTemperature - meanTemperature : 0;
	}
}
