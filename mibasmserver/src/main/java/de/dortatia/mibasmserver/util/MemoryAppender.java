/*
 * Keeps recent log4j events in a memory list so they can be read back later, for example as JSON
 * through JsonObjectMapper. The logging framework calls append for each event, and getBackLog
 * returns a snapshot copy. Both methods are synchronized on the appender, so purge also runs under
 * that lock. The most recently constructed appender is stored in a static field and returned by
 * getInstance.
 */
package de.dortatia.mibasmserver.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Cyclic memory appender.
 */
public class MemoryAppender extends AppenderSkeleton
{
	private static final AtomicLong idGenerator = new AtomicLong(0);

	private static MemoryAppender instance;

	private static final long LIMIT = 14 * 86400 * 1000 /* 2 weeks */;

	public static class LogEntry
	{
		private final long id;

		private final LoggingEvent event;

		private LogEntry(LoggingEvent event)
		{
			this.id = idGenerator.incrementAndGet();
			this.event = event;
		}

		public long getId()
		{
			return id;
		}

		public LoggingEvent getEvent()
		{
			return event;
		}
	}

	public MemoryAppender()
	{
		instance = this;
	}

	public static MemoryAppender getInstance()
	{
		return instance;
	}

	private final List<LogEntry> backLog = new ArrayList<>();

	@Override
	public boolean requiresLayout()
	{
		return false;
	}

	@Override
	protected synchronized void append(LoggingEvent loggingEvent)
	{
		// Events from loggers whose name starts with the http package prefix are dropped and never
		// get an id.
		if (!loggingEvent.getLoggerName().startsWith("de.dortatia.mibasmserver.http"))
		{
			backLog.add(new LogEntry(loggingEvent));
			purge();
		}
	}

	@Override
	public void close()
	{
		// No close() operation
	}

	/**
	 * Get copy of current backlog.
	 *
	 * @return backlog
	 */
	public synchronized List<LogEntry> getBackLog()
	{
		return new ArrayList<>(backLog);
	}

	private void purge()
	{
		// Keep at most 1000 entries, none older than LIMIT
		while (backLog.size() > 1000)
		{
			backLog.remove(0);
		}
		// Only the front of the list is checked, and the loop stops at the first entry inside the
		// window. With LIMIT at 1,209,600,000 ms (14 days), older events ahead of that entry are
		// removed.
		long limit = System.currentTimeMillis() - LIMIT;
		while (!backLog.isEmpty() && backLog.get(0).getEvent().timeStamp < limit)
		{
			backLog.remove(0);
		}
	}
}
