/*
 * Evaluates one binary operation of the expression tree. Both operands are evaluated first, left
 * then right, and the operator picks the result. Arithmetic goes to the owning PhysExpression, so
 * unit conversion happens there. Comparisons reuse its add/subtract path with compareTo, so
 * operands with different but convertible units are compared after conversion. Logical operators
 * use the operands' truth values, and MATCH applies a regular expression to strings.
 */
package de.dortatia.physexpression;

import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;

class OperatorNode implements Node {

    private final Node op1;
    private final Node op2;
    private final Operator oper;

    public OperatorNode(@NotNull Node op1, @NotNull Operator oper,
                        @NotNull Node op2) {
        this.op1 = op1;
        this.oper = oper;
        this.op2 = op2;
    }

    @Override
    public PhysValue evaluate(@NotNull PhysExpression expression) {
        PhysValue value;
        // Both sides are evaluated before the switch, so AND and OR do not short-circuit: an
        // exception from the right operand surfaces even when the left already decides the result.
        PhysValue v1 = op1.evaluate(expression);
        PhysValue v2 = op2.evaluate(expression);
        switch (oper) {
            case ADD:
                value = expression.addOrSubtract(v1, v2, PhysValue::add);
                break;
            case SUB:
                value = expression.addOrSubtract(v1, v2, PhysValue::sub);
                break;
            case MULT:
                value = expression.multiply(v1, v2);
                break;
            case DIV:
                value = expression.divide(v1, v2);
                break;
            case LT:
                value = compare(expression, v1, v2, r -> r < 0);
                break;
            case LE:
                value = compare(expression, v1, v2, r -> r <= 0);
                break;
            case EQ:
                value = compare(expression, v1, v2, r -> r == 0);
                break;
            case AND:
                value = PhysValue.toBool(v1.isTrue() && v2.isTrue());
                break;
            case OR:
                value = PhysValue.toBool(v1.isTrue() || v2.isTrue());
                break;
            case MATCH:
                value = match(v1, v2);
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return value;
    }

    private PhysValue compare(PhysExpression expression, PhysValue v1, PhysValue v2, Predicate<Integer> predicate) {
        // The int from compareTo after unit alignment is tested by the predicate, e.g. -1 passes
        // LT and LE but not EQ.
        return PhysValue.toBool(predicate.test(expression.addOrSubtract(v1, v2, PhysValue::compareTo)));
    }

    private PhysValue match(PhysValue v1, PhysValue v2) {
        if (v1.isString() && v2.isString()) {
            try {
                // matches() requires the whole left string to fit the right operand's pattern, so
                // "abc" ~ "b" is false while "abc" ~ ".*b.*" is true.
                return PhysValue.toBool(Pattern.compile(v2.getStringValue()).matcher(v1.getStringValue()).matches());
            } catch (PatternSyntaxException e) {
                throw new ArithmeticException(I18n.msg("regex-syntax", e.getDescription()));
            }
        }
        throw new ArithmeticException(I18n.msg("match-strings-only"));
    }
}
