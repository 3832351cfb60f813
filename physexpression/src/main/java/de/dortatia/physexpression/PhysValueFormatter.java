/*
 * Turns a PhysValue into text; format strings get the text alone for text values, or the number
 * and the unit as two arguments, e.g. "%.2f %s".
 */
package de.dortatia.physexpression;

import java.util.Locale;

@FunctionalInterface
public interface PhysValueFormatter {

    PhysValueFormatter DEFAULT = PhysValue::toString;

    static PhysValueFormatter ofFormatString(String formatString) {
        // Uses the JVM's default locale.
        return ofFormatString(Locale.getDefault(), formatString);
    }

    static PhysValueFormatter ofFormatString(Locale locale, String formatString) {
        return physValue -> {
            if (physValue.isString()) {
                return String.format(locale, formatString, physValue.getStringValue());
            }
            else {
                return String.format(locale, formatString, physValue.getValue(), physValue.getUnit());
            }
        };
    }

    String format(PhysValue physValue);

}
