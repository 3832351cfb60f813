/*
 * Collects the unit system, named variable suppliers and an optional result unit, then parses
 * expressions against them. Each setting may be given only once, and a second call throws
 * IllegalArgumentException. parse fills in the default unit system. If the result unit is not yet
 * known to that system, parse derives an extended system containing it before creating the
 * expression.
 */
package de.dortatia.physexpression;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class PhysExpressionBuilder {
    private PhysUnits units = null;
    /**
     * The same map object goes to every parsed expression, so a variable added afterwards also
     * appears in their getExpandedExpression output.
     */
    private final Map<String, Supplier<PhysValue>> variableProviders = new HashMap<>();
    private String resultUnitString = null;
    private PhysUnit resultUnit;

    PhysExpressionBuilder() {
    }


    public PhysExpressionBuilder withUnits(PhysUnits units) {
        if (this.units != null)
            throw new IllegalArgumentException(I18n.msg("units-already-set"));
        this.units = units;
        return this;
    }

    public PhysExpressionBuilder withVariable(String name, Supplier<PhysValue> variableProvider) {
        if (variableProviders.containsKey(name))
            throw new IllegalArgumentException(I18n.msg("variable-already-defined", name));
        variableProviders.put(name, variableProvider);
        return this;
    }

    public PhysExpressionBuilder withVariable(String name, PhysValue value) {
        // The fixed value is wrapped in a supplier that returns it on every call.
        return withVariable(name, () -> value);
    }

    public PhysExpressionBuilder withResultUnit(String resultUnit) {
        if (this.resultUnit != null || resultUnitString != null)
            throw new IllegalArgumentException(I18n.msg("result-unit-already-set"));
        resultUnitString = resultUnit;
        return this;
    }

    public PhysExpressionBuilder withResultUnit(PhysUnit resultUnit) {
        if (this.resultUnit != null || resultUnitString != null)
            throw new IllegalArgumentException(I18n.msg("result-unit-already-set"));
        this.resultUnit = resultUnit;
        return this;
    }

    public PhysExpression parse(String expression) throws SyntaxError {
        if (units == null)
            units = PhysUnits.DEFAULT;
        if (resultUnitString != null) {
            // A unit given by name gets no flags here; its name string is also what hasUnit checks
            // below.
            resultUnit = new PhysUnit(resultUnitString);
        } else if (resultUnit != null) {
            resultUnitString = this.resultUnit.toString();
        }
        if (resultUnit != null && !units.hasUnit(resultUnitString)) {
            units = PhysUnits.builder(units).addUnit(resultUnit).build();
        }
        return new PhysExpression(units, expression, variableProviders, resultUnit);
    }

    public PhysValue evaluate(String expression) throws SyntaxError {
        return parse(expression).evaluate();
    }



}
