/*
 * Returns the values of the sensor named by the name query parameter as JSON.
 */
package de.dortatia.mibasmserver.http.api;

import de.dortatia.mibasmserver.model.MibaSmServerModel;

import org.eclipse.jetty.server.Request;

public class SensorValuesHandler extends JsonApiHandler {
	private final MibaSmServerModel model;

	public SensorValuesHandler(MibaSmServerModel model) {
		this.model = model;
	}

	@Override
	protected Object getValue(Request request) {
		// A missing name is passed on to the model as null.
		String name = Request.extractQueryParameters(request).getValue("name");
		return model.getSensorValues(name);
	}
}
