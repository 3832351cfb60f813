/*
 * Returns LoRa device statuses as JSON, optionally narrowed down by the id query parameter.
 */
package de.dortatia.mibasmserver.http.api;

import de.dortatia.mibasmserver.model.LoraDeviceStatus;
import de.dortatia.mibasmserver.model.MibaSmServerModel;

import java.util.List;

import org.eclipse.jetty.server.Request;

public class LoraDeviceStatusListHandler extends JsonApiHandler {
	private final MibaSmServerModel model;

	public LoraDeviceStatusListHandler(MibaSmServerModel model) {
		this.model = model;
	}

	@Override
	protected Object getValue(Request request) {
		List<LoraDeviceStatus> loraDeviceStatusList = model.getLoraDeviceStatusList();
		// With an id given, only statuses whose device id equals it exactly remain; no match gives
		// an empty list, not a 404.
		String id = Request.extractQueryParameters(request).getValue("id");
		if ( id != null) {
			loraDeviceStatusList = loraDeviceStatusList.stream().filter(ds -> ds.getLoraDevice().getDeviceId().equals(id)).toList();
		}
		return loraDeviceStatusList;
	}
}
