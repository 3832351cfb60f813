/*
 * Lists the operations a UnaryNode applies: numeric negation and logical NOT.
 */
package de.dortatia.physexpression;

enum UnaryOperator {
    NEG, NOT
}
