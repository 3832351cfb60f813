package de.dortatia.mibasmserver.http.api;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public interface ApiHandler {
		/**
		 * api request
		 *
		 * @param request  incoming request
		 * @param response outgoing response
		 * @param callback request callback
		 * @throws IOException on io errors
		 */
		void handle(Request request, Response response, Callback callback) throws IOException;

}
