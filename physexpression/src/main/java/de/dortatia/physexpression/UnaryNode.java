/*
 * Expression tree node that applies negation or logical NOT to the value of its single operand.
 */
package de.dortatia.physexpression;

import org.jetbrains.annotations.NotNull;

class UnaryNode implements Node {
    private final Node op1;
    private final UnaryOperator oper;

    public UnaryNode(UnaryOperator oper, Node op1) {
        this.op1 = op1;
        this.oper = oper;
    }

    @Override
    public PhysValue evaluate(@NotNull PhysExpression expression) {
        PhysValue value = op1.evaluate(expression);
        switch (oper) {
            // Negation keeps the operand's unit.
            case NEG: return new PhysValue(-value.getValue(), value.getUnit());
            case NOT: return PhysValue.toBool(!value.isTrue());
            default: return PhysValue.ZERO;
        }
    }
}
