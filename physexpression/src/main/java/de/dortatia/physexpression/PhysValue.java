/*
 * Immutable value that is either a number with a unit name or a text, with arithmetic, comparison,
 * rounding and formatting. Arithmetic demands exactly equal unit names and converts nothing; unit
 * conversion is left to PhysUnits. Text values carry the unit STRING and the value 0, and the
 * numbers 1 and 0 without a unit stand for true and false.
 */
package de.dortatia.physexpression;

import java.util.Formattable;
import java.util.FormattableFlags;
import java.util.Formatter;
import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PhysValue implements Comparable<PhysValue>, Formattable {

    private final double value;
    private final String stringValue;
    /**
     * Trimmed unit name; empty means a pure number.
     */
    private final String unit;

    public static final String STRING_UNIT = "STRING";
    public static final PhysValue ZERO = new PhysValue(0, "");
    public static final PhysValue TRUE = new PhysValue(1, "");
    /**
     * Same instance as ZERO, so false and 0 are equal.
     */
    public static final PhysValue FALSE = ZERO;

    public PhysValue(double value, @NotNull String unit) {
        this.value = value;
        this.unit = Objects.requireNonNull(unit).trim();
        stringValue = null;
    }

    public PhysValue(@NotNull String stringValue) {
        this.stringValue = Objects.requireNonNull(stringValue);
        value = 0;
        unit = STRING_UNIT;
    }

    /**
     * Accepts one text token, or an optional sign, a number and an optional unit, with nothing
     * after them; anything else, including a sign before text, throws NumberFormatException.
     */
    public static PhysValue parse(CharSequence text) throws NumberFormatException {
        PhysValue result = null;
        Tokenizer tokenizer = new Tokenizer(text);
        int t = tokenizer.nextToken();
        if (t == Tokenizer.STRING_TOKEN) {
            result = new PhysValue(tokenizer.getStringValue());
        }
        else {
            int sign = 1;
            if (t == '-') {
                sign = -1;
                t = tokenizer.nextToken();
            }
            else if (t == '+') {
                t = tokenizer.nextToken();
            }
            if (t == Tokenizer.NUMBER_TOKEN) {
                double value = tokenizer.getNumberValue();
                t = tokenizer.nextToken(Tokenizer.UNIT_TOKEN);
                // Without a unit token the value is a pure number.
                String unit = t == Tokenizer.UNIT_TOKEN ? tokenizer.getStringValue() : "";
                result = new PhysValue(sign * value, unit);
            }
        }
        if (tokenizer.nextToken() != Tokenizer.EOF) {
            result = null;
        }
        if (result == null) {
            throw new NumberFormatException(I18n.msg("value-syntax", text));
        }
        return result;
    }

    public static PhysValue toBool(boolean bool) {
        return bool ? TRUE : FALSE;
    }

    public double getValue() {
        return value;
    }

    @NotNull
    public String getUnit() {
        return unit;
    }

    public boolean isNumeric() {
        return !unit.equals(STRING_UNIT);
    }

    public boolean isPureValue() {
        return unit.isEmpty();
    }

    public boolean isValueWithUnit() {
        return isNumeric() && !isPureValue();
    }

    public boolean isString() {
        return stringValue != null;
    }

    public String getStringValue() {
        return stringValue;
    }

    /**
     * Two texts concatenate; two numbers add only when their unit names match, with no conversion.
     */
    public PhysValue add(PhysValue that) throws ArithmeticException {
        checkUnitsForAdd(that);
        if (isString()) {
            return new PhysValue(stringValue + that.stringValue);
        }
        return new PhysValue(value + that.value, unit);
    }

    public PhysValue sub(PhysValue that) throws ArithmeticException {
        checkUnitsForAdd(that);
        if (isString()) {
            // For texts, gives -1, 0 or 1 from their order, as a pure number.
            return new PhysValue(Math.signum(stringValue.compareTo(that.stringValue)), "");
        }
        return new PhysValue(value - that.value, unit);
    }

    @Override
    public int compareTo(@NotNull PhysValue that) {
        // Goes through sub, so differing units throw ArithmeticException and texts compare by
        // string order.
        return Double.compare(this.sub(that).value, 0);
    }

    /**
     * One side must be a pure number, and the result keeps the other side's unit, e.g. 3 m × 2 = 6
     * m.
     */
    public PhysValue mult(PhysValue that) throws ArithmeticException {
        if (!isString() && !that.isString()) {
            if (isPureValue() || that.isPureValue()) {
                return new PhysValue(value * that.value, unit + that.unit);
            }
            else {
                throw new ArithmeticException(I18n.msg("mult-error-units", I18n.unit(unit), I18n.unit(that.unit)));
            }
        }
        else {
            String string;
            PhysValue count;
            if (isString()) {
                string = stringValue;
                count = that;
            }
            else {
                string = that.stringValue;
                count = this;
            }
            if (!count.unit.isEmpty()) {
                throw new ArithmeticException(I18n.msg("string-mult", I18n.unit(count.unit)));
            }
            // The count is cut to an int and negatives give the empty text, so "ab" × 2.7 is
            // "abab"; a text times a text fails above because the count's unit is STRING.
            return new PhysValue(string.repeat(Math.max(0, (int) count.value)));
        }
    }

    public PhysValue div(PhysValue that) throws ArithmeticException {
        if (!isString() && !that.isString()) {
            // A pure divisor keeps the unit and equal units cancel, e.g. 6 m / 2 m = 3; division
            // by zero follows double rules.
            if (that.unit.isEmpty()) {
                return new PhysValue(value / that.value, unit);
            }
            if (unit.equals(that.unit)) {
                return new PhysValue(value / that.value, "");
            }
            throw new ArithmeticException(I18n.msg("div-unit-error", I18n.unit(that.unit)));
        }
        throw new ArithmeticException(I18n.msg("div-no-strings"));
    }

    public PhysValue round(int fractionalDigits) {
        if (isString() || fractionalDigits > 32) {
            return this;
        }
        if (fractionalDigits < 0) {
            fractionalDigits = 0;
        }
        // Formats in Locale.ROOT so the decimal separator is a dot, then parses back; Formatter
        // rounds half up, so 2.5 with 0 digits gives 3.
        return new PhysValue(Double.parseDouble(String.format(Locale.ROOT, "%1." + fractionalDigits + "f", value)), unit);
    }

    /**
     * Cuts the decimal text instead of rounding, so 1.2399 with 2 digits gives 1.23 and -1.239
     * gives -1.23. With 0 digits, "1." is still parsed. Infinity and NaN stay as they are.
     */
    public PhysValue truncate(int fractionalDigits) {
        if (isString() || fractionalDigits > 16 || !Double.isFinite(value)) {
            return this;
        }
        if (fractionalDigits < 0) {
            fractionalDigits = 0;
        }
        // Fixed-point text with 32 decimals has no exponent, so the cut falls in the fraction:
        // 0.00001 with 2 digits becomes 0.00.
        String value = String.format(Locale.ROOT, "%1.32f", this.value);
        int dot = value.indexOf('.');
        return new PhysValue(Double.parseDouble(value.substring(0, dot + 1 + fractionalDigits)), unit);
    }

    /**
     * Throws on differing units; texts must be exactly equal, since maxDelta applies only to
     * numbers.
     */
    public boolean equals(PhysValue that, double maxDelta) {
        this.checkUnitsForAdd(that);
        if (this.isString()) {
            return this.equals(that);
        }
        else {
            return Math.abs(this.value - that.value) <= maxDelta;
        }
    }

    private void checkUnitsForAdd(PhysValue that) throws ArithmeticException {
        if (!unit.equals(that.unit)) {
            throw new ArithmeticException(I18n.msg("add-unit-error", I18n.unit(unit), I18n.unit(that.unit)));
        }
    }

    /**
     * Only exactly 1 with no unit counts; 2 is not true.
     */
    public boolean isTrue() {
        return equals(TRUE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhysValue physValue = (PhysValue)o;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0.
        return Double.compare(physValue.value, value) == 0 && unit.equals(physValue.unit) && Objects.equals(physValue.stringValue, stringValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, unit, stringValue);
    }

    public String format(PhysValueFormatter formatter) {
        return formatter.format(this);
    }

    @Override
    public String toString() {
        if (isString()) {
            return stringValue;
        }
        else {
            // Runs formatTo with no width or precision, i.e. %f, so 1.5 with m gives 1.500000m.
            return String.format(Locale.ROOT, "%s", this);
        }
    }

    @Override
    public void formatTo(Formatter formatter, int flags, int width, int precision) {
        // Width, precision and the # flag come from the %s conversion that called this.
        boolean leftJustify = (flags & FormattableFlags.LEFT_JUSTIFY) == FormattableFlags.LEFT_JUSTIFY;
        if (isString()) {
            formatter.format("%" + (leftJustify ? "-" : "") + width + "s", stringValue);
        }
        else {
            StringBuilder fmtBuilder = new StringBuilder();
            fmtBuilder.append('%');
            if (width >= 0 || precision >= 0) {
                if (width >= 0) {
                    fmtBuilder.append(width);
                }
                if (precision >= 0) {
                    fmtBuilder.append('.').append(precision);
                }
            }
            fmtBuilder.append('f');
            StringBuilder sb = new StringBuilder();
            // Uses the formatter's locale; the width here covers only the number.
            sb.append(String.format(formatter.locale(), fmtBuilder.toString(), value));
            if (!unit.isEmpty()) {
                // The # flag puts a space between number and unit.
                if ((flags & FormattableFlags.ALTERNATE) == FormattableFlags.ALTERNATE) {
                    sb.append(" ");
                }
                sb.append(unit);
            }
            // strip leading padding spaces so the total width, including the unit, is padded again below
            if (leftJustify) {
                while (!sb.isEmpty() && sb.charAt(0) == ' ') {
                    sb.deleteCharAt(0);
                }
            }
            else if (width >= 0) {
                while (sb.length() > width && sb.charAt(0) == ' ') {
                    sb.deleteCharAt(0);
                }
            }
            // E.g. %8.1s on 2 m gives five spaces, 2.0 and m, trimmed to eight characters; with
            // %-8.1s all leading spaces go and four are appended: "2.0m    ".
            int len = sb.length();
            for (int i = 0; i < width - len; i++) {
                if (leftJustify) {
                    sb.append(' ');
                }
                else {
                    sb.insert(0, ' ');
                }
            }
            formatter.format("%s", sb);
        }

    }

}
