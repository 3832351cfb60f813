/*
 * Returns the in-memory log backlog kept by the MemoryAppender singleton as JSON.
 */
package de.dortatia.mibasmserver.http.api;

import de.dortatia.mibasmserver.util.MemoryAppender;

import org.eclipse.jetty.server.Request;

public class LogHandler extends JsonApiHandler {

	@Override
	protected Object getValue(Request request) {
		return MemoryAppender.getInstance().getBackLog();
	}
}
