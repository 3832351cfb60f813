/*
 * Expression tree leaf that gets its value by asking the expression being evaluated for the value
 * stored under this name.
 */
package de.dortatia.physexpression;

import org.jetbrains.annotations.NotNull;

class VariableNode implements Node {
    private final String name;

    public VariableNode(String name) {
        this.name = name;
    }

    @Override
    public PhysValue evaluate(@NotNull PhysExpression physExpression) {
        return physExpression.getVariableValue(name);
    }
}
