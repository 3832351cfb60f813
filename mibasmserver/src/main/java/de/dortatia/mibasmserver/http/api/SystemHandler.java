/*
 * Reads a JSON body and, for the action "restart" or "stop", ends the JVM one second later with
 * exit code 163 or 0.
 */
package de.dortatia.mibasmserver.http.api;

import de.dortatia.mibasmserver.util.JsonObjectMapper;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

import tools.jackson.databind.JsonNode;

/***
 * This handler is for system tasks like restart and stop
 */
public class SystemHandler implements ApiHandler {
	private static final int RESTART_CODE = 163;

	@Override
	public void handle(Request request, Response response, Callback callback) {
		// Any other action, or a body without an action, gets a 422 reply.
		JsonNode post = JsonObjectMapper.INSTANCE.readTree(Request.asInputStream(request));
		if (post.has("action")) {
			String action = post.get("action").asString();
			switch (action) {
				case "restart":
					delayedExecution(this::restart);
					return;
				case "stop":
					delayedExecution(this::stop);
					return;
			}
		}
		response.setStatus(HttpStatus.UNPROCESSABLE_ENTITY_422);
	}

	private void delayedExecution(Runnable runnable) {
		// schedule returns at once, so handle finishes and the reply can be sent before
		// System.exit runs on the executor's thread.
		Executors.newSingleThreadScheduledExecutor().schedule(
				runnable,
				1, TimeUnit.SECONDS
		);
	}

	private void stop() {
		System.exit(0);
	}

	private void restart() {
		System.exit(RESTART_CODE);
	}


}
