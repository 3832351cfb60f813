package de.dortatia.mibasmserver.util;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

/**
 * Check timing of a scheduled action.
 */
public class ActionRunCheck
{
	private final LocalTime runTime;

	private final long pollDurationMillis;

	/**
	 * Create new instance.
	 *
	 * @param runTime time of day of action
	 * @param pollDurationMillis poll duration in milliseconds
	 */
	public ActionRunCheck(LocalTime runTime, long pollDurationMillis)
	{
		this.runTime = runTime;
		this.pollDurationMillis = pollDurationMillis;
	}

	/**
	 * Calculate time to next action.
	 *
	 * @param now actual time
	 * @param alreadyRunToday last run was already today
	 * @return how many milliseconds to wait for next run (if 0 action is overdue)
	 */
	public long millisToNextActionOrPoll(LocalDateTime now, boolean alreadyRunToday)
	{
		// The result is capped at pollDurationMillis. For example, with runTime 06:00, now 05:00
		// and a poll of 600000, the result is 600000 rather than 3600000. A time equal to runTime
		// counts as past, so it is overdue unless the action already ran today.
		long timeToNextRun;
		if (now.toLocalTime().isBefore(runTime))
		{
			// Action is pending today
			timeToNextRun = now.toLocalTime().until(runTime, ChronoUnit.MILLIS);
		}
		else if (alreadyRunToday)
		{
			// Action was run today
			timeToNextRun = now.until(LocalDateTime.of(now.toLocalDate().plusDays(1), runTime), ChronoUnit.MILLIS);
		}
		else
		{
			// Action is overdue
			return 0;
		}
		// Poll periodically early before target time
		return Math.min(timeToNextRun, pollDurationMillis);
	}
}
