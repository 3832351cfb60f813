/*
 * Fills a PhysUnits registry step by step and hands it out with build(), which returns the same
 * instance the builder keeps changing, not a copy. Methods without a source unit use the unit last
 * passed to addUnit, so addUnit must come first.
 */
package de.dortatia.physexpression;

import java.util.EnumSet;
import java.util.Set;

public class PhysUnitsBuilder {

    private final PhysUnits physUnits;
    private PhysUnit lastUnit;

    PhysUnitsBuilder() {
        physUnits = new PhysUnits();
    }

    PhysUnitsBuilder(PhysUnits physUnits) {
        this.physUnits = physUnits.createClone();
    }

    public PhysUnits build() {
        return physUnits;
    }


    /**
     * A SCALED unit also gets one prefixed unit per Scale, without the SCALED flag, and
     * conversions both ways, e.g. 2 km → 2 * 1e3 = 2000 m. lastUnit stays the base unit.
     */
    public PhysUnitsBuilder addUnit(PhysUnit unit) {
        lastUnit = unit;
        physUnits.addUnit(lastUnit);
        if (lastUnit.isFlag(PhysUnit.Flag.SCALED)) {
            Set<PhysUnit.Flag> flagSet = EnumSet.copyOf(lastUnit.getFlags());
            flagSet.remove(PhysUnit.Flag.SCALED);
            for (Scale scale:Scale.values()) {
                PhysUnit scaledUnit = new PhysUnit(scale.getPrefix()+unit, flagSet);
                physUnits.addUnit(scaledUnit);
                physUnits.addTransformation(scaledUnit, lastUnit, d -> d*scale.getFactor());
                physUnits.addTransformation(lastUnit, scaledUnit, d -> d/scale.getFactor());
            }
        }
        return this;
    }

    public PhysUnitsBuilder addUnit(String unit, PhysUnit.Flag ...flags) {
        Tokenizer.checkUnitString(unit);
        return addUnit(new PhysUnit(unit, flags));
    }

    public PhysUnitsBuilder addTransformation(String fromUnit, String toUnit, UnitTransformation.Transformer transformer){
        // Unknown names become null and make PhysUnits throw IllegalArgumentException.
        physUnits.addTransformation(physUnits.getUnit(fromUnit), physUnits.getUnit(toUnit), transformer);
        return this;
    }

    public PhysUnitsBuilder addTransformation(String toUnit, UnitTransformation.Transformer transformation){
        physUnits.addTransformation(lastUnit, physUnits.getUnit(toUnit), transformation);
        return this;
    }

    /**
     * Stores value * scale + offset and its inverse (value - offset) / scale; with scale 9/5 and
     * offset 32, 100 → 212 and back to 100.
     */
    public PhysUnitsBuilder addLinearTransformation(String fromUnit, String toUnit, double scale, double offset) {
        addTransformation(fromUnit, toUnit, value -> value * scale + offset);
        addTransformation(toUnit, fromUnit, value -> (value - offset) / scale);
        return this;
    }

    public PhysUnitsBuilder addLinearTransformation(String toUnit, double scale, double offset) {
        return addLinearTransformation(lastUnit.toString(), toUnit, scale, offset);
    }

    public PhysUnitsBuilder addRelation(String factor1, String factor2, String product){
        physUnits.addRelation(physUnits.getUnit(factor1), physUnits.getUnit(factor2), physUnits.getUnit(product));
        return this;
    }
}
