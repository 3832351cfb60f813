package de.dortatia.mibasmserver.util;

import de.dortatia.mibasminterface.HouseDescription;
import de.dortatia.mibasminterface.MeterDescription;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * List of all meters of house.
 */
public class AllMeterLister
{
	private final HouseDescription houseDescription;

	/**
	 * Create new instance.
	 *
	 * @param houseDescription house to get meter info from
	 */
	public AllMeterLister(HouseDescription houseDescription)
	{
		this.houseDescription = houseDescription;
	}

	/**
	 * Build list.
	 *
	 * @return list
	 */
	public List<Map.Entry<String, MeterDescription>> list()
	{
		List<Map.Entry<String, MeterDescription>> result = new ArrayList<>();
		// A null house yields an empty list instead of an exception.
		if (houseDescription != null)
		{
			result.addAll(houseDescription.getMeterDescriptions().entrySet());
			// Entries are ordered by meter name, not by map key. List.sort is stable, so equal
			// names keep the map's iteration order.
			result.sort(Comparator.comparing(o -> o.getValue().getName()));
		}
		return result;
	}
}
