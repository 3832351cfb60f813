/*
 * Leaf of the expression tree holding one fixed value; evaluation ignores the context and returns
 * the same object each time.
 */
package de.dortatia.physexpression;

import org.jetbrains.annotations.NotNull;

class ConstNode implements Node {

    private final PhysValue constant;

    public ConstNode(double v, String unit) {
        this.constant = new PhysValue(v, unit);
    }

    public ConstNode(String s) { this.constant = new PhysValue(s); }

    @Override
    public PhysValue evaluate(@NotNull PhysExpression context) {
        return constant;
    }
}
