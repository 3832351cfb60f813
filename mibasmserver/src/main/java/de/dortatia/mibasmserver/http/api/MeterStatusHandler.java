/*
 * Returns meter statuses as JSON for the day given by the date query parameter.
 */
package de.dortatia.mibasmserver.http.api;

import de.dortatia.mibasmserver.model.MibaSmServerModel;

import java.time.LocalDate;

import org.eclipse.jetty.server.Request;

public class MeterStatusHandler extends JsonApiHandler {

	private final MibaSmServerModel model;

	public MeterStatusHandler(MibaSmServerModel model) {
		this.model = model;
	}

	@Override
	protected Object getValue(Request request) {
		LocalDate date = null;
		// The date must be in ISO-8601 yyyy-MM-dd form; when it is absent or cannot be parsed,
		// null is passed to the model instead of an error.
		String dateString = Request.extractQueryParameters(request).getValue("date");
		if (dateString != null) {
			try {
				date = LocalDate.parse(dateString);
			} catch (Exception e) {
				// ignore
			}
		}
		return model.getMeterStatusList(date);
	}


}
