/*
 * Returns the model's messages for one LoRa device, optionally for one of its sub-devices, as
 * JSON.
 */
package de.dortatia.mibasmserver.http.api;

import de.dortatia.mibasmserver.model.MibaSmServerModel;

import org.eclipse.jetty.server.Request;

public class LoraMessageHandler extends JsonApiHandler {

	private final MibaSmServerModel model;

	public LoraMessageHandler(MibaSmServerModel model) {
		this.model = model;
	}

	@Override
	protected Object getValue(Request request) {
		String id = Request.extractQueryParameters(request).getValue("id");
		// Without an id the result is null, which JsonApiHandler answers with a 404; a missing
		// subdevice is passed on as null.
		if (id == null) {
			return null;
		}
		String subDevice = Request.extractQueryParameters(request).getValue("subdevice");
		return model.getLoraDeviceMessages(id, subDevice);
	}

}
