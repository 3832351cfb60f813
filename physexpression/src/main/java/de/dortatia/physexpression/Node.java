/*
 * Tree node contract: each node computes its value using an owning expression.
 */
package de.dortatia.physexpression;

import org.jetbrains.annotations.NotNull;

interface Node {

    PhysValue evaluate(@NotNull PhysExpression physExpression);
}
