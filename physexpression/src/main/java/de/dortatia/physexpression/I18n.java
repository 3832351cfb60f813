package de.dortatia.physexpression;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Internationalize support.
 * <p>
 * Messages are read from the resource bundle "physexpression". If you want a different language,
 * you can copy the physexpression.properties file, translate it to your language and select it
 * via the {@code setLocale} method.
 * </p>
 * <p>
 * <em>Example</em>
 * </p>
 * <p>You created a translated property file (physexpression_XX.properties) on the class path. If you
 * call {@code I18n.setLocale(new Locale("XX"))}, then the messages are loaded from physexpression_XX.properties.</p>
 */
public class I18n {
    private static Locale locale;
    private static ResourceBundle bundle;

    static {
        locale = Locale.getDefault();
    }

    private I18n() {}

    /**
     * Set the locale for i18n messages.
     * @param locale new locale
     */
    public static void setLocale(Locale locale) {
        I18n.locale = locale;
        // Dropping the cached bundle makes the next msg call load it for the new locale.
        bundle = null;
    }

    /**
     * Loads the bundle lazily on first use; a missing key throws MissingResourceException.
     */
    static String msg(String key) {
        if (bundle == null) {
            bundle = ResourceBundle.getBundle("physexpression", locale);
        }
        return bundle.getString(key);
    }

    static String msg(String key, Object... args) {
        return MessageFormat.format(msg(key), args);
    }

    static String unit(String unit) {
        // An empty unit is shown as a pair of quotes so it stays visible in messages.
        if (unit.isEmpty()) return "\"\"";
        if (unit.equals(PhysValue.STRING_UNIT)) return "String";
        return unit;
    }

    static String unit(PhysUnit unit) {
        if (unit == null) return "null";
        return unit(unit.toString());
    }

    static String charToString(int ch) {
        // Control characters print as hex, e.g. a line feed (10) becomes \xa; whitespace is
        // quoted.
        if (Character.isISOControl(ch)) return "\\x" + Integer.toHexString(ch);
        if (Character.isWhitespace(ch)) return "'" + Character.toString(ch) + "'";
        return Character.toString(ch);
    }
}
