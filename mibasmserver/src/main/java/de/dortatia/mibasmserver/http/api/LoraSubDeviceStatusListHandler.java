/*
 * Returns the sub-device status list for the LoRa device named by the id query parameter.
 */
package de.dortatia.mibasmserver.http.api;

import de.dortatia.mibasmserver.model.MibaSmServerModel;

import org.eclipse.jetty.server.Request;

public class LoraSubDeviceStatusListHandler extends JsonApiHandler {

	private final MibaSmServerModel model;

	public LoraSubDeviceStatusListHandler(MibaSmServerModel model) {
		this.model = model;
	}

	@Override
	protected Object getValue(Request request) {
		String id = Request.extractQueryParameters(request).getValue("id");
		// A missing id returns null, which JsonApiHandler answers with a 404.
		if (id == null) {
			return null;
		}
		return model.getLoraSubDeviceStatusList(id);
	}

}
