/*
 * Prefixes with the factor that converts a prefixed value to its base unit, e.g. 3 km = 3 * 1e3 =
 * 3000 m; the builder adds one unit per constant.
 */
package de.dortatia.physexpression;

public enum Scale {

    MIKRO("\u00b5", 1e-6d), MILLI("m", 1e-3d), DEZI("d", 1e-1d),
    KILO("k", 1e3d), MEGA("M", 1e6d), GIGA("G", 1e9d) ;

    private final String prefix;
    private final double factor;

    public String getPrefix() {
        return prefix;
    }

    public double getFactor() {
        return factor;
    }

    Scale(String prefix, double factor) {
        this.prefix = prefix;
        this.factor = factor;
    }
}
