/*
 * Base for read-only JSON endpoints: handle asks the subclass for a value, serializes it with the
 * shared JsonObjectMapper and writes it as the complete response body.
 */
package de.dortatia.mibasmserver.http.api;

import de.dortatia.mibasmserver.util.JsonObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public abstract class JsonApiHandler implements ApiHandler {

	@Override
	public void handle(Request request, Response response, Callback callback) throws IOException {
		// Set before getValue is called, so even the 404 reply carries the JSON content type.
		response.getHeaders().put(HttpHeader.CONTENT_TYPE, MimeTypes.Type.APPLICATION_JSON_UTF_8.asString());
		Object value = getValue(request);
		if (value != null) {
			// The value is serialized into memory first and then sent in one write marked as the
			// last content.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			JsonObjectMapper.INSTANCE.writeValue(baos, value);
			Content.Sink.write(response, true, ByteBuffer.wrap(baos.toByteArray()));

		} else {
			// A null from getValue means not found; no body is written.
			response.setStatus(HttpStatus.NOT_FOUND_404);
		}
	}

	protected abstract Object getValue(Request request);
}
