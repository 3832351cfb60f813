package de.dortatia.mibasmserver.util;

import java.lang.invoke.MethodHandles;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduler that operates on a daily base.
 *
 * <p>Syntax of schedule.
 *
 * <dl>
 * <dt><tt>m1</tt></dt>
 * <dd>every month on day 1</dd>
 * <dt><tt>w1</tt></dt>
 * <dd>every week on day 1 (1: Monday)</dd>
 * <dt><tt>m1,m15</tt></dt>
 * <dd>every month on day 1 and 15</dd>
 * <dt><tt>m7/7</tt></dt>
 * <dd>every month on day 7, 14, 21 and 28</dd>
 * <dt><tt>m1/2</tt></dt>
 * <dd>every month on day 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 29 and 31</dd>
 * <dt><tt>m1/2,w1/3</tt></dt>
 * <dd>every month on days 1, 3, 5, ..., every week on days 1, 4 and 7</dd>
 * </dl>
 */
public class DailySchedule
{
	private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

	/**
	 * Indexed by day of month 1 to 31. Index 0 is never set, because day 0 is rejected.
	 */
	private final boolean[] monthlyDays = new boolean[32];

	/**
	 * Indexed by ISO day of week, 1 Monday to 7 Sunday. Index 0 is never set.
	 */
	private final boolean[] weeklyDays = new boolean[8];

	/**
	 * Matches one comma-separated part: tag m or w, a start day, and an optional interval after
	 * '/'. Whitespace may surround each token, and case is ignored.
	 */
	private static final Pattern DAYS_PATTERN = Pattern.compile("\\s*([mw])\\s*([0-9]+)\\s*(?:/\\s*([0-9]+)\\s*)?", Pattern.CASE_INSENSITIVE);

	/**
	 * Constructor.
	 *
	 * @param days daily schedule specification
	 */
	public DailySchedule(String days)
	{
		if (days != null)
		{
			parse(days);
		}
		// A null, empty or wholly invalid specification falls back to the first of every month.
		if (isEmpty(monthlyDays) && isEmpty(weeklyDays))
		{
			// Monthly, day 1
			monthlyDays[1] = true;
		}
	}

	/**
	 * Check schedule for provided day.
	 *
	 * @param date date to check
	 * @return true if day number matches daily schedule
	 */
	public boolean checkDay(LocalDate date)
	{
		return monthlyDays[date.getDayOfMonth()] || weeklyDays[date.getDayOfWeek().getValue()];
	}

	private void parse(String days)
	{
		// An invalid part is logged and skipped, and the other parts still apply.
		for (String part : days.split(","))
		{
			Matcher matcher = DAYS_PATTERN.matcher(part);
			if (!matcher.matches())
			{
				logger.warn("Syntax error in daily schedule specification: {}", part);
			}
			else
			{
				handlePart(matcher);
			}
		}
	}

	private void handlePart(Matcher matcher)
	{
		boolean[] daySet = matcher.group(1).equalsIgnoreCase("w") ? weeklyDays : monthlyDays;
		int day = Integer.parseInt(matcher.group(2));
		int interval;
		if (matcher.group(3) != null)
		{
			interval = Integer.parseInt(matcher.group(3));
		}
		else
		{
			interval = 0;
		}
		// A start day out of range, such as w8, m32 or m0, drops only this part.
		if (day >= daySet.length || day == 0)
		{
			logger.warn("Day number {} in daily schedule specification exceeds limit {}", day, daySet.length - 1);
		}
		else
		{
			// Marks the start day, then every interval step until the array end. For example, m7/7
			// sets 7, 14, 21 and 28. A missing interval, or interval 0, marks only the start day.
			while (day < daySet.length)
			{
				daySet[day] = true;
				if (interval == 0)
				{
					break;
				}
				day += interval;
			}
		}
	}

	static boolean isEmpty(boolean[] daySet)
	{
		for (boolean b : daySet)
		{
			if (b)
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Weekly days come before monthly ones, one entry per day. For example, m1/14 renders as
		// m1,m15,m29.
		appendDays(sb, "w", weeklyDays);
		appendDays(sb, "m", monthlyDays);
		return sb.toString();
	}

	static void appendDays(StringBuilder sb, String tag, boolean[] daySet)
	{
		for (int i = 1; i < daySet.length; ++i)
		{
			if (daySet[i])
			{
				if (sb.length() != 0)
				{
					sb.append(",");
				}
				sb.append(tag).append(i);
			}
		}
	}
}
