/*
 * A parsed expression bound to its unit system, variable suppliers and an optional result unit.
 * The constructor parses once and keeps the tree, the used variables and the simple flag from the
 * parser. evaluate walks the tree, with nodes calling back into addOrSubtract, multiply, divide
 * and getVariableValue, and then converts to the result unit when one was set. Suppliers are
 * called on every evaluation and expansion, so each call sees the values current at that moment.
 * getExpandedExpression rebuilds the source text with those values formatted in place.
 */
package de.dortatia.physexpression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class PhysExpression {
    private final PhysUnits physUnits;
    private final String expression;
    private final Map<String, Supplier<PhysValue>> variableProviders;
    private final Node node;
    private final Set<String> usedVariables = new HashSet<>();
    private final PhysUnit resultUnit;
    private final boolean simple;

    PhysExpression(PhysUnits physUnits, String expression, Map<String, Supplier<PhysValue>> variableProviders, PhysUnit resultUnit)
            throws SyntaxError {
        this.physUnits = physUnits;
        this.expression = expression;
        this.variableProviders = variableProviders;
        this.resultUnit = resultUnit;
        // The parser sees only the defined names, so a reference to any other name makes this
        // constructor throw SyntaxError.
        Parser parser = new Parser(variableProviders.keySet());
        node = parser.parseExpression(expression);
        usedVariables.addAll(parser.getUsedVariables());
        simple = parser.isSimple();
    }

    public static PhysExpressionBuilder builder() {
        return new PhysExpressionBuilder();
    }

    public static PhysExpression parse(String expression) throws SyntaxError {
        return builder().parse(expression);
    }

    public static PhysValue evaluate(String expression) throws SyntaxError {
        return parse(expression).evaluate();
    }

    public PhysValue evaluate() throws ArithmeticException {
        PhysValue result = node.evaluate(this);
        // With no result unit, the value keeps whatever unit the tree produced.
        if (resultUnit != null)
            result = physUnits.transform(result, resultUnit);
        return result;
    }

    public List<String> getUsedVariables() {
        // Copied and sorted alphabetically, so callers get a stable order and cannot change the
        // stored set.
        List<String> result = new ArrayList<>(usedVariables);
        result.sort(String::compareTo);
        return result;
    }

    public boolean isSimple() {
        return simple;
    }

    /**
     * Returns the expression with variables replaced by their values.
     * @param formatString  format specification for value formatting
     * @return formatted expression
     */
    public String getExpandedExpression(String formatString) {
        return getExpandedExpression(PhysValueFormatter.ofFormatString(formatString));
    }

    /**
     * Returns the expression with variables replaced by their values.
     * @param formatter value formatter to use for all values
     * @return formatted expression
     */
    public String getExpandedExpression(PhysValueFormatter formatter) {
        return getExpandedExpression((Function<String, PhysValueFormatter>) v -> formatter);
    }

    /**
     * Returns the expression with variables replaced by their values.
     * @param formatterProvider supplies format specifications for a given variable
     * @return formatted expression
     */
    public String getExpandedExpression(Function<String, PhysValueFormatter> formatterProvider) {
        String expr = expression;

        List<String> orderedNames = new ArrayList<>(variableProviders.keySet());
        // Longest names are tried first, so a shorter name is never tried before a longer one
        // that contains it.
        orderedNames.sort((o1, o2) -> Integer.compare(o2.length(), o1.length()));
        if (!orderedNames.isEmpty()) {
            // All defined names are found in one pass, used or not, so text already substituted
            // is never searched again; \b keeps x from matching inside max.
            Pattern pattern = Pattern.compile("\\b(" + String.join("|", orderedNames) +  ")\\b");
            int pos = 0;
            Matcher matcher =  pattern.matcher(expr);
            StringBuilder sb = new StringBuilder();
            // find(pos) resumes after the previous match; for "a+b" the builder receives the text
            // before a, a's formatted value, "+", then b's formatted value.
            while (matcher.find(pos)) {
                String name = matcher.group(1);
                // Each match calls its supplier anew, so a name that appears twice is read twice.
                PhysValue physValue = variableProviders.get(name).get();
                sb.append(expr, pos, matcher.start());
                sb.append(physValue.format(formatterProvider.apply(name)));
                pos = matcher.end();
            }
            // pos stays 0 when no name matched, and the text is then left unchanged.
            if (pos > 0) {
                sb.append(expr.substring(pos));
                expr = sb.toString();
            }
        }
        return expr;
    }


    <T> T addOrSubtract(@NotNull PhysValue v1, @NotNull PhysValue v2, @NotNull BiFunction<PhysValue, PhysValue, T> function) {
        // Aligns the units of two values and then applies function, which is add, sub, compareTo
        // or div. Conversion happens only when the unit strings differ or either unit is flagged
        // NO_ADD, and only when both units are known to physUnits. v2 is converted to v1's unit,
        // and for a NO_ADD unit both values are further mapped by its addable transformation if
        // one exists. An unknown unit on either side skips conversion and leaves any mismatch to
        // function; a failed conversion becomes an ArithmeticException naming both units.
        PhysUnit u1 = physUnits.getUnit(v1.getUnit());
        PhysUnit u2 = physUnits.getUnit(v2.getUnit());
        boolean noAdd = false;
        if (u1 != null && u1.isFlag(PhysUnit.Flag.NO_ADD))
            noAdd = true;
        if (u2 != null && u2.isFlag(PhysUnit.Flag.NO_ADD))
            noAdd = true;
        if (!v1.getUnit().equals(v2.getUnit()) || noAdd) {
            if (u1 != null && u2 != null) {
                try {
                    v2 = physUnits.transform(v2, u1);
                    if (u1.isFlag(PhysUnit.Flag.NO_ADD)) {
                        UnitTransformation transformation = physUnits.getAddableTransformation(u1);
                        if (transformation != null) {
                            v1 = transformation.transform(v1);
                            v2 = transformation.transform(v2);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    throw new ArithmeticException(I18n.msg("units-incompatible", I18n.unit(u1), I18n.unit(u2)));
                }
            }
        }
        return function.apply(v1, v2);
    }

    /**
     * Strings skip unit lookup and go straight to PhysValue.mult. Otherwise, if physUnits knows a
     * relation for the pair, each side is optionally transformed and the raw numbers are
     * multiplied under the relation's result unit. Without a relation the values multiply
     * directly.
     */
    PhysValue multiply(@NotNull PhysValue v1, @NotNull PhysValue v2) {
        if (v1.isString() || v2.isString())
            return v1.mult(v2);
        PhysUnit u1 = physUnits.getUnit(v1.getUnit());
        PhysUnit u2 = physUnits.getUnit(v2.getUnit());
        PhysUnits.RelationTransformations transformations = physUnits.findMultTransformations(u1, u2);
        if (transformations != null) {
            PhysValue t1 = transformations.transformation1() == null ? v1 : transformations.transformation1().transform(v1);
            PhysValue t2 = transformations.transformation2() == null ? v2 : transformations.transformation2().transform(v2);
            return new PhysValue(t1.getValue() * t2.getValue(), transformations.resultUnit().toString());
        }
        return v1.mult(v2);
    }

    /**
     * Works like multiply but uses the division relations. Without a relation, a unitless divisor
     * divides directly, while a divisor with a unit goes through addOrSubtract: when both units
     * are known and convertible, v2 is first expressed in v1's unit before div.
     */
    PhysValue divide(@NotNull PhysValue v1, @NotNull PhysValue v2) {
        if (v1.isString() || v2.isString())
            return v1.div(v2);
        PhysUnit u1 = physUnits.getUnit(v1.getUnit());
        PhysUnit u2 = physUnits.getUnit(v2.getUnit());
        PhysUnits.RelationTransformations transformations = physUnits.findDivTransformations(u1, u2);
        if (transformations != null) {
            PhysValue t1 = transformations.transformation1() == null ? v1 : transformations.transformation1().transform(v1);
            PhysValue t2 = transformations.transformation2() == null ? v2 : transformations.transformation2().transform(v2);
            return new PhysValue(t1.getValue() / t2.getValue(), transformations.resultUnit().toString());
        }
        return v2.getUnit().isEmpty() ? v1.div(v2) : addOrSubtract(v1, v2, PhysValue::div);
    }


    PhysValue getVariableValue(String variableName) {
        // Called by variable nodes during evaluation; the parser admits only defined names, so the
        // lookup finds a supplier for any name the tree holds.
        return variableProviders.get(variableName).get();
    }


    PhysUnits getUnits() {
        return physUnits;
    }

}
