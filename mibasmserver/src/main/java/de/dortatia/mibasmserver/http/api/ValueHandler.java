/*
 * Hands the model's current smart meter values to the JsonApiHandler base as the value for every
 * request, whatever the request contains.
 */
package de.dortatia.mibasmserver.http.api;

import de.dortatia.mibasmserver.model.MibaSmServerModel;

import org.eclipse.jetty.server.Request;

public class ValueHandler extends JsonApiHandler {

	private final MibaSmServerModel model;

	public ValueHandler(MibaSmServerModel model) {
		this.model = model;
	}

	@Override
	protected Object getValue(Request request) {
		return model.getSmartMetersValues();
	}

}
