/*
 * Recursive-descent parser turning expression text into a tree of Node objects. Precedence from
 * lowest to highest is: logical & and |, one optional comparison, + and -, * and /, then factors
 * (variables, numbers with an optional unit, strings, parentheses, unary minus and !). Each level
 * reads a token, and on one it does not handle it calls pushBack so the enclosing level sees it.
 * While parsing it records the defined variables that appear and clears the simple flag once an
 * operator node is built, so both getters are meaningful only after parseExpression.
 */
package de.dortatia.physexpression;

import java.util.HashSet;
import java.util.Set;

class Parser {
    private final Set<String> definedVariables;
    /**
     * Stays true only when no operator node is created, e.g. for "x", "3 m" or "(x)", but not for
     * "-x" or "a+b".
     */
    private boolean simple = true;
    private final Set<String> usedVariables = new HashSet<>();

    Parser(Set<String> definedVariables) {
        this.definedVariables = definedVariables;
    }

    public Set<String> getUsedVariables() {
        return usedVariables;
    }

    public boolean isSimple() {
        return simple;
    }

    Node parseExpression(String expression) throws SyntaxError {
        Tokenizer tokenizer = new Tokenizer(expression, definedVariables);
        Node result = parseLogical(tokenizer);
        // Any token left after the top level, such as a stray ')', ends parsing with an error
        // instead of being ignored.
        if (tokenizer.nextToken() != Tokenizer.EOF)
            throw new SyntaxError(I18n.msg("unexpected-chars"));
        return result;
    }

    private Node parseLogical(Tokenizer tokenizer) throws SyntaxError {
        boolean done = false;
        Node result = parseComparison(tokenizer);
        // & and | share one level and loop left to right, so a & b | c builds OR(AND(a,b),c).
        while (!done) {
            switch (tokenizer.nextToken()) {
                case '&' -> {
                    result = createOp(result, Operator.AND, parseComparison(tokenizer));
                    simple = false;
                }
                case '|' -> {
                    result = createOp(result, Operator.OR, parseComparison(tokenizer));
                    simple = false;
                }
                default -> {
                    tokenizer.pushBack();
                    done = true;
                }
            }
        }
        return result;
    }

    private Node parseComparison(Tokenizer tokenizer) throws SyntaxError {
        Node result = parseSum(tokenizer);
        // Only one comparison is taken per level; in "a < b < c" the second < is pushed back
        // unconsumed and, at top level, triggers the unexpected-characters error.
        switch (tokenizer.nextToken()) {
            case '=' -> {
                // A single '=' is rejected; only '==' is accepted as equality.
                if (tokenizer.nextToken() == '=') {
                    result = createOp(result, Operator.EQ, parseSum(tokenizer));
                    simple = false;
                } else {
                    throw new SyntaxError(I18n.msg("unknown-operator"));
                }
            }
            case '<' -> {
                if (tokenizer.nextToken() == '=') {
                    result = createOp(result, Operator.LE, parseSum(tokenizer));
                } else {
                    tokenizer.pushBack();
                    result = createOp(result, Operator.LT, parseSum(tokenizer));
                }
                simple = false;
            }
            // Greater-than forms are built as negations: a > b becomes NOT(a <= b), and a >= b
            // becomes NOT(a < b).
            case '>' -> {
                if (tokenizer.nextToken() == '=') {
                    result = createNotOp(result, Operator.LT, parseSum(tokenizer));
                } else {
                    tokenizer.pushBack();
                    result = createNotOp(result, Operator.LE, parseSum(tokenizer));
                }
                simple = false;
            }
            case '!' -> {
                if (tokenizer.nextToken() == '=') {
                    result = createNotOp(result, Operator.EQ, parseSum(tokenizer));
                    simple = false;
                } else if (tokenizer.getToken() == '~') {
                    result = createNotOp(result, Operator.MATCH, parseSum(tokenizer));
                    simple = false;
                } else {
                    throw new SyntaxError(I18n.msg("unknown-operator"));
                }
            }
            case '~' -> {
                result = createOp(result, Operator.MATCH, parseSum(tokenizer));
                simple = false;
            }
            default -> tokenizer.pushBack();
        }
        return result;
    }

    private Node parseSum(Tokenizer tokenizer) throws SyntaxError {
        boolean done = false;
        Node result = parseTerm(tokenizer);
        while (!done) {
            // + and - loop left to right, so 5 - 2 - 1 builds SUB(SUB(5,2),1), which gives 2.
            switch (tokenizer.nextToken()) {
                case '+' -> {
                    result = createOp(result, Operator.ADD, parseTerm(tokenizer));
                    simple = false;
                }
                case '-' -> {
                    result = createOp(result, Operator.SUB, parseTerm(tokenizer));
                    simple = false;
                }
                default -> {
                    tokenizer.pushBack();
                    done = true;
                }
            }
        }
        return result;
    }

    private Node parseTerm(Tokenizer tokenizer) throws SyntaxError {
        boolean done = false;
        Node result = factor(tokenizer);
        while (!done) {
            switch (tokenizer.nextToken()) {
                case '*' -> {
                    result = createOp(result, Operator.MULT, factor(tokenizer));
                    simple = false;
                }
                
                case '/' -> {
                    result = createOp(result, Operator.DIV, factor(tokenizer));
                    simple = false;
                }
                default -> {
                    tokenizer.pushBack();
                    done = true;
                }
            }
        }
        return result;
    }

    private Node factor(Tokenizer tokenizer) throws SyntaxError {
        Node result;
        switch (tokenizer.nextToken()) {
            case Tokenizer.NAME_TOKEN -> {
                // Names outside the defined set fail here at parse time, so the tree holds only
                // variables that have a supplier.
                if (definedVariables.contains(tokenizer.getStringValue())) {
                    result = new VariableNode(tokenizer.getStringValue());
                    usedVariables.add(tokenizer.getStringValue());
                } else {
                    throw new SyntaxError(I18n.msg("unknown-variable", tokenizer.getStringValue()));
                }
            }
            case Tokenizer.NUMBER_TOKEN -> { // optionally followed by a unit
                double value = tokenizer.getNumberValue();
                String unit = "";
                // When the next token comes back as a unit, as in "3 m", it is attached; otherwise
                // it is pushed back and the constant gets the empty unit.
                if (tokenizer.nextToken(Tokenizer.UNIT_TOKEN) == Tokenizer.UNIT_TOKEN) {
                    unit = tokenizer.getStringValue();
                } else {
                    tokenizer.pushBack();
                }
                result = new ConstNode(value, unit);
            }
            case '-' -> {
                // Unary minus recurses into factor, so it binds tighter than *: -a*b is NEG(a)*b
                // and --a is NEG(NEG(a)).
                result = createUnary(UnaryOperator.NEG, factor(tokenizer));
                simple = false;
            }
            case '(' -> {
                // Parentheses restart at the lowest level, so logical and comparison operators are
                // allowed inside them.
                result = parseLogical(tokenizer);
                tokenizer.nextToken();
                if (tokenizer.getToken() != ')') {
                    tokenizer.pushBack();
                    throw new SyntaxError(I18n.msg("closing-bracket-expected"));
                }
            }
            case Tokenizer.STRING_TOKEN -> result = new ConstNode(tokenizer.getStringValue());
            case '!' -> {
                result = createUnary(UnaryOperator.NOT, factor(tokenizer));
                simple = false;
            }
            default -> {
                tokenizer.pushBack();
                throw new SyntaxError(I18n.msg("error-in-expression"));
            }
        }
        return result;
    }

    private Node createOp(Node op1, Operator oper, Node op2) {
        return new OperatorNode(op1, oper, op2);
    }

    private Node createNotOp(Node op1, Operator oper, Node op2) {
        // Wraps the operator node in NOT and is used for >, >=, != and !~.
        return createUnary(UnaryOperator.NOT, createOp(op1, oper, op2));
    }

    private Node createUnary(UnaryOperator operator, Node value) {
        return new UnaryNode(operator, value);
    }
}
