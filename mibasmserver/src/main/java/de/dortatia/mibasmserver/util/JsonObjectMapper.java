/*
 * Provides one shared Jackson mapper that keeps properties in declared order instead of sorting
 * them alphabetically. It writes in-memory log entries as flat JSON objects through a custom
 * serializer.
 */
package de.dortatia.mibasmserver.util;

import java.time.Instant;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.MapperFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.module.SimpleModule;
import tools.jackson.databind.ser.std.StdSerializer;

/**
 * Customized JSON object mapper.
 */
public class JsonObjectMapper
{
	/**
	 * Because the serializer is registered in a module here, every MemoryAppender.LogEntry met
	 * during serialization uses LogEntrySerializer, including entries inside a backlog list.
	 */
	public static ObjectMapper INSTANCE =
			JsonMapper.builder()
					.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, false)
					.addModule(new SimpleModule()
							.addSerializer(MemoryAppender.LogEntry.class, new LogEntrySerializer())
					)
					.build();

	private static class LogEntrySerializer extends StdSerializer<MemoryAppender.LogEntry>
	{
		public LogEntrySerializer()
		{
			super(MemoryAppender.LogEntry.class);
		}

		@Override
		public void serialize(MemoryAppender.LogEntry logEntry, JsonGenerator jsonGenerator, SerializationContext ctxt)
		{
			jsonGenerator.writeStartObject();
			jsonGenerator.writePOJOProperty("id", logEntry.getId());
			// Turns the event's epoch-millisecond timestamp into an ISO-8601 UTC string; for
			// example, 0 becomes 1970-01-01T00:00:00Z.
			jsonGenerator.writePOJOProperty("timestamp", Instant.ofEpochMilli(logEntry.getEvent().getTimeStamp()).toString());
			jsonGenerator.writeStringProperty("level", logEntry.getEvent().getLevel().toString());
			jsonGenerator.writeStringProperty("name", logEntry.getEvent().getLoggerName());
			jsonGenerator.writeStringProperty("message", logEntry.getEvent().getMessage().toString());
			jsonGenerator.writeEndObject();
		}
	}

	private JsonObjectMapper()
	{
		// No instantiation
	}
}
