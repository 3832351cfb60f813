/*
 * Exercises the physexpression library through its public entry points: evaluating expressions
 * with unit-carrying variables, converting and formatting values, and the exact messages of
 * syntax, unit and builder errors.
 */
package de.dortatia.physexpression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PhysExpressionTest {

    @Test
    void evaluatesVariablesWithUnitsAndTransformsUnits() throws SyntaxError {
        // 2 kW times 3 h is 6 kWh, which must equal 6000 Wh.
        PhysValue energy = PhysExpression.builder().withVariable("p", PhysValue.parse("2 kW"))
                .withVariable("t", new PhysValue(3, "h")).evaluate("p * t");
        assertEquals(new PhysValue(6000, "Wh"), energy);
        // 2 kWh divided by 4 is 500 Wh, plus 500 Wh gives 1000 Wh in the requested result unit.
        assertEquals(new PhysValue(1000, "Wh"), PhysExpression.builder().withVariable("e", PhysValue.parse("2 kWh"))
                .withResultUnit("Wh").evaluate("e / 4 + 500 Wh"));
        // 20 °C plus the 273.15 offset gives 293.15 K.
        assertEquals(293.15, PhysUnits.DEFAULT.transform(PhysValue.parse("20 °C"), "K").getValue(), 1e-9);
        assertEquals(PhysValue.TRUE, PhysExpression.builder().withVariable("t", PhysValue.parse("75 °C"))
                .evaluate("t > 70 °C & t < 80 °C"));
        // Java's %1.0f rounds 12.5 half up to 13.
        assertEquals("13 m³", PhysValue.parse("12.5 m³").format(PhysValueFormatter.ofFormatString("%1.0f %s")));
    }

    @Test
    void expandsFormatsAndTruncatesValuesAndReadsNumbersAcrossLines() throws SyntaxError {
        // Each variable is replaced by its value in the given format, so height becomes 2 m.
        assertEquals("3 kg * 2 m", PhysExpression.builder().withVariable("m", PhysValue.parse("3 kg"))
                .withVariable("height", PhysValue.parse("2 m")).parse("m * height").getExpandedExpression("%1.0f %s"));
        // The default text has six decimals and no space, 9 characters padded to 12.
        assertEquals("   1.500000m", String.format("%12s", PhysValue.parse("1.5 m")));
        // Division by zero yields infinity rather than throwing, and truncating keeps it.
        assertEquals(Double.POSITIVE_INFINITY, PhysExpression.evaluate("1 / 0").truncate(0).getValue());
        assertEquals(new PhysValue(3, ""), PhysExpression.evaluate("1 +\n2"));
    }

    @Test
    void syntaxAndUnitErrorsCarryReadableMessages() {
        assertEquals("Error in expression", assertThrows(SyntaxError.class, () -> PhysExpression.evaluate("1 +")).getMessage());
        assertEquals("Unknown variable: x", assertThrows(SyntaxError.class, () -> PhysExpression.evaluate("x + 1")).getMessage());
        assertEquals("Closing bracket expected",
                assertThrows(SyntaxError.class, () -> PhysExpression.evaluate("(1 + 2")).getMessage());
        // The right operand's unit is converted to the left one's, so °C is named first.
        assertEquals("Cannot transform unit °C to kWh",
                assertThrows(ArithmeticException.class, () -> PhysExpression.evaluate("1 kWh + 2 °C")).getMessage());
        assertEquals("Cannot transform unit m to furlong", assertThrows(ArithmeticException.class,
                () -> PhysUnits.DEFAULT.transform(PhysValue.parse("2 m"), "furlong")).getMessage());
        // Unlike kW times h above, m times s is rejected.
        assertEquals("Cannot multiply values with units m and s",
                assertThrows(ArithmeticException.class, () -> PhysExpression.evaluate("2 m * 3 s")).getMessage());
        assertEquals("Variable x is already defined", assertThrows(IllegalArgumentException.class,
                () -> PhysExpression.builder().withVariable("x", PhysValue.ZERO).withVariable("x", PhysValue.ZERO)).getMessage());
    }
}
