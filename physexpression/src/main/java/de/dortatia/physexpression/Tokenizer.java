/*
 * Splits an expression string into tokens on demand, using a cursor idx that read and unread move
 * through the string. Each nextToken call skips whitespace and returns either the code of a single
 * character or one of the negative token constants. A number leaves its value in numberValue, a
 * name, unit or quoted string leaves its text in stringValue, and tokenStart records where the
 * token began. pushBack makes the next call return the same token again without scanning. The hint
 * argument settles whether an identifier-like start is read as a name or as a unit.
 */
package de.dortatia.physexpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Tokenizer {
    /**
     * All token constants are negative, so they can never equal a character code, which is always
     * 0 or more.
     */
    public static final int EOF = -1, NUMBER_TOKEN = -2, NAME_TOKEN = -3, UNIT_TOKEN = -4, STRING_TOKEN = -5;

    /**
     * Group 1 is an unsigned literal with an optional fraction and exponent, and the trailing ".*"
     * with DOTALL lets matches() accept the rest of the text. For example, "2.5e3 m" yields
     * "2.5e3". A lone '.' with no digits fails the match.
     */
    private static final Pattern NUMBER_PATTERN = Pattern
            .compile("((?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?).*", Pattern.DOTALL);
    private final String expression;
    /**
     * Known names are sorted longest first, so with "ab" and "a" registered, the tail "abc"
     * matches "ab".
     */
    private final List<String> orderedNames;
    private double numberValue;
    private String stringValue;
    /**
     * token is the last token returned, tokenStart is the offset of its first character, and idx
     * is the index of the next unread character.
     */
    private int token, tokenStart, idx;
    private boolean pushedBack = false;

    Tokenizer(CharSequence expression) {
        this(expression, Collections.emptyList());
    }

    Tokenizer(CharSequence expression, Collection<String> names) {
        this.expression = expression.toString();
        orderedNames = new ArrayList<>(names);
        orderedNames.sort((o1, o2) -> Integer.compare(o2.length(), o1.length()));
    }

    int nextToken(int hint) {
        if (pushedBack) {
            pushedBack = false;
            return token;
        }
        // Cleared so that a token does not show the value of the token before it.
        numberValue = 0;
        stringValue = "";
        int ch = read();
        while (isSpace(ch))
            ch = read();
        if (ch < 0) {
            token = EOF;
            return EOF;
        }
        if (isNumber(ch))
            return parseNumber();
        if (ch == '"' || ch == '\'')
            return parseString(ch);
        boolean isName = isNameStart(ch);
        boolean isUnit = isUnitStart(ch);
        // A letter can start either a name or a unit, so the caller's hint decides. UNIT_TOKEN
        // reads "m" as a unit, and any other hint reads it as a name.
        if (isName && isUnit) {
            if (hint == UNIT_TOKEN)
                return parseUnit();
            else
                return parseName();
        } else if (isName)
            return parseName();
        else if (isUnit)
            return parseUnit();
        // read has already moved idx past the character, so the token starts one position earlier.
        tokenStart = idx - 1;
        token = ch;
        return ch;
    }

    int nextToken() {
        // With the default hint, ambiguous starts are read as names.
        return nextToken(NAME_TOKEN);
    }

    void pushBack() {
        // Only one level of push-back exists. numberValue and stringValue keep whatever the last
        // scan left.
        pushedBack = true;
    }

    double getNumberValue() {
        return numberValue;
    }

    String getStringValue() {
        return stringValue;
    }

    int getToken() {
        return token;
    }

    int getTokenStart() {
        return tokenStart;
    }

    int getIdx() {
        return idx;
    }

    private int parseNumber() {
        tokenStart = idx - 1;
        // The first digit was already consumed, so matching starts again at tokenStart.
        Matcher matcher = NUMBER_PATTERN.matcher(expression.substring(tokenStart));
        if (matcher.matches()) {
            String number = matcher.group(1);
            numberValue = Double.parseDouble(number);
            // Sets idx to the end of the literal, replacing the one-character advance made by
            // read.
            idx = tokenStart + number.length();
        } else {
            numberValue = 0;
        }
        token = NUMBER_TOKEN;
        return NUMBER_TOKEN;
    }

    private int parseName() {
        tokenStart = idx - 1;
        String tail = expression.substring(tokenStart);
        for (String name : orderedNames) {
            if (tail.startsWith(name)) {
                idx = tokenStart + name.length();
                break;
            }
        }
        // After any jump past a known name, further identifier characters still extend the token.
        int ch = read();
        while (isName(ch)) ch = read();
        // The character that ends the token is put back so the next call reads it. At EOF, read
        // did not advance, so there is nothing to put back.
        if (ch != EOF) unread();
        stringValue = expression.substring(tokenStart, idx);
        token = NAME_TOKEN;
        return NAME_TOKEN;
    }

    private int parseUnit() {
        tokenStart = idx - 1;
        int ch = read();
        while (isUnit(ch))
            ch = read();
        if (ch != EOF)
            unread();
        stringValue = expression.substring(tokenStart, idx);
        token = UNIT_TOKEN;
        return UNIT_TOKEN;
    }

    /**
     * terminator is the opening quote character, and the quotes are left out of stringValue. An
     * unclosed string simply ends at EOF.
     */
    private int parseString(int terminator) {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int ch = read();
            if (ch == EOF)
                break;
            else if (ch == terminator) {
                break;
            } else if (ch == '\\') {
                ch = read(); // skip backslash, take next character literally
                if (ch == EOF)
                    break;
            }
            sb.append((char) ch);
        }
        stringValue = sb.toString();
        token = STRING_TOKEN;
        return STRING_TOKEN;
    }

    private static boolean isSpace(int ch) {
        // The ch >= 0 test keeps EOF (-1) from being classified as any character class.
        return ch >= 0 && Character.isWhitespace(ch);
    }

    private static boolean isNumber(int ch) {
        return (ch >= '0' && ch <= '9') || ch == '.';
    }

    private static boolean isNameStart(int ch) {
        return ch >= 0 && Character.isJavaIdentifierStart(ch);
    }

    private static boolean isName(int ch) {
        return ch >= 0 && Character.isJavaIdentifierPart(ch);
    }

    private static boolean isUnitStart(int ch) {
        return ch >= 0 && (Character.isJavaIdentifierStart(ch) || ch == 0x00b0); // degree sign
    }

    private static boolean isUnit(int ch) {
        // '/' and the superscripts let "m/s" or "m²" be read as one unit token.
        return ch >= 0 && (Character.isJavaIdentifierPart(ch) || ch == 0x00b0 || ch == 0x00b2 || ch == 0x00b3 || ch == '/'); // degree sign, superscript two, three
    }

    /**
     * Returns the next character and advances idx. At the end it returns EOF without moving.
     */
    private int read() {
        if (idx < expression.length())
            return expression.charAt(idx++);
        else
            return EOF;
    }

    private void unread() {
        if (idx > 0)
            --idx;
    }

    /**
     * Applies the tokenizer's unit rules to a whole string. The split limit of -1 keeps trailing
     * empty parts, so "m/s/" gives three parts and is rejected. The method returns true or throws.
     */
    static boolean checkUnitString(String unit) {
        for (int i = 0; i < unit.length(); i++) {
            int ch = unit.charAt(i);
            if ((i == 0 && !isUnitStart(ch)) || (i > 0 && !isUnit(ch)))
                throw new IllegalArgumentException(I18n.msg("bad-unit-char", I18n.charToString(ch), unit));
        }
        if (unit.split("/", -1).length > 2)
            throw new IllegalArgumentException(I18n.msg("unit-slashes", I18n.unit(unit)));
        return true;
    }
}
