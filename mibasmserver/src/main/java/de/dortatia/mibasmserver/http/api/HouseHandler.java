/*
 * Takes a posted house description, parses it as a HouseDescription and hands it to the model as
 * the new description.
 */
package de.dortatia.mibasmserver.http.api;

import de.dortatia.mibasminterface.HouseDescription;
import de.dortatia.mibasmserver.model.MibaSmServerModel;

import java.io.IOException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class HouseHandler implements ApiHandler {
	private final MibaSmServerModel model;

	public HouseHandler(MibaSmServerModel model) {
		this.model = model;
	}

	@Override
	public void handle(Request request, Response response, Callback callback) throws IOException {
		// The whole request body is read as the description; this handler writes no body and sets
		// no status.
		HouseDescription houseDescription = HouseDescription.parse(Request.asInputStream(request));
		this.model.updateHouseDescription(houseDescription);
	}
}
