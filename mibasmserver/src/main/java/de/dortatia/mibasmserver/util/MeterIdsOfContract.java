package de.dortatia.mibasmserver.util;

import de.dortatia.mibasminterface.Computation;
import de.dortatia.mibasminterface.ContractDescription;
import de.dortatia.mibasminterface.HouseDescription;
import de.dortatia.physexpression.PhysExpression;
import de.dortatia.physexpression.PhysExpressionBuilder;
import de.dortatia.physexpression.PhysValue;
import de.dortatia.physexpression.SyntaxError;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Compute meter ids for contract.
 */
public class MeterIdsOfContract
{
	private final PhysExpressionBuilder expressionBuilder = PhysExpression.builder();

	/**
	 * Create new instance.
	 *
	 * @param houseDescription for configuration
	 */
	public MeterIdsOfContract(HouseDescription houseDescription)
	{
		// Meter names become variables, so getUsedVariables reports exactly which meters a formula
		// references.
		houseDescription.getMeterDescriptions().keySet().forEach(name -> expressionBuilder.withVariable(name, PhysValue.ZERO));
	}
	/**
	 * Compute list of meter ids for contract.
	 *
	 * @param contractDescription contract to compute
	 * @return all meters used for contract computations
	 */
	public Set<String> compute(ContractDescription contractDescription)
	{
		Set<String> result = new HashSet<>();
		for (Map.Entry<String, Computation> entry : contractDescription.getComputations().entrySet())
		{
			try
			{
				// A formula that fails to parse adds no meters and does not stop the others.
				PhysExpression expression = expressionBuilder.parse(entry.getValue().getFormula());
				// The set merges all formulas, so a meter used by several formulas appears once.
				result.addAll(expression.getUsedVariables());
			}
			catch (SyntaxError e)
			{
				// Ignore unparsable formula
			}
		}
		return result;
	}
}
