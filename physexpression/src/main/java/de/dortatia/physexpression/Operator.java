/*
 * Binary operators for OperatorNode; the parser builds >, >= and != by negating these.
 */
package de.dortatia.physexpression;

enum Operator {
    ADD,
    SUB,
    MULT,
    DIV,
    LT,
    LE,
    EQ,
    AND,
    OR,
    MATCH
}
