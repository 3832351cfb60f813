/*
 * Keeps a registry of named units, the conversions between them and the products and quotients of
 * unit pairs, and converts values between units. Each added conversion is chained with the stored
 * ones at once, so every reachable pair gets its own direct entry. Multiplication and division
 * look up relations together with these conversions, converting operands first where needed.
 * PhysUnitsBuilder fills a registry, and a unit must be added before any conversion or relation
 * that names it.
 */
package de.dortatia.physexpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhysUnits {

    /**
     * Keyed by each unit's toString(); a later unit with the same name replaces the entry.
     */
    private final Map<String, PhysUnit> units = new HashMap<>();
    /**
     * One conversion per ordered pair, composed ones included; a unit is never paired with itself.
     */
    private final TwoUnitsMap<UnitTransformation> transformationMap = new TwoUnitsMap<>();
    /**
     * The same conversions in storage order, scanned to chain new ones.
     */
    private final List<UnitTransformation> unitTransformationList = new ArrayList<>();

    final TwoUnitsMap<PhysUnit> multUnitRelations = new TwoUnitsMap<>();
    final TwoUnitsMap<PhysUnit> divUnitRelations = new TwoUnitsMap<>();

    /**
     * The conversion each operand needs first, null if its unit already fits, and the unit of the
     * result.
     */
    record RelationTransformations(UnitTransformation transformation1, UnitTransformation transformation2, PhysUnit resultUnit) {
    }

    /**
     * A one-argument addLinearTransformation converts from the unit added just before it and also
     * stores the reverse: 7200 m/h gives 7200 / 3600 = 2 m/s, and chaining makes 1 d = 24 * 60 *
     * 60 = 86400 s.
     */
    public static final PhysUnits DEFAULT = builder()
            .addUnit("")
            .addUnit("m", PhysUnit.Flag.SCALED).addUnit("m\u00b2", PhysUnit.Flag.SCALED)
            .addRelation("m", "m", "m\u00b2")
            .addUnit("l").addUnit("m\u00b3")
            .addLinearTransformation("l", 1000, 0).addRelation("m\u00b2", "m", "m\u00b3")

            .addUnit("s").addUnit("min")
                .addLinearTransformation("s", 60, 0)
            .addUnit("h")
                .addLinearTransformation("min", 60, 0)
            .addUnit("d")
                .addLinearTransformation("h", 24, 0)

            .addUnit("m/s", PhysUnit.Flag.SCALED).addUnit("m/h", PhysUnit.Flag.SCALED)
                .addLinearTransformation("m/s", 1 / 3600.0, 0)
                .addRelation("m/s", "s", "m").addRelation("m/h", "h", "m")

            .addUnit("V", PhysUnit.Flag.SCALED).addUnit("A", PhysUnit.Flag.SCALED).addUnit("\u03a9", PhysUnit.Flag.SCALED)
                .addRelation("\u03a9", "A", "V")
            .addUnit("W", PhysUnit.Flag.SCALED)
                .addRelation("V", "A", "W")
            .addUnit("Wh", PhysUnit.Flag.SCALED)
                .addRelation("W", "h", "Wh")

            .addUnit("\u00b0F", PhysUnit.Flag.NO_ADD).addUnit("\u00b0C", PhysUnit.Flag.NO_ADD)
                .addLinearTransformation("\u00b0F", 9.0/5.0, 32)
            .addUnit("K")
                .addLinearTransformation("\u00b0C", 1.0, -273.15)
            .build();

    public static PhysUnitsBuilder builder() {
        return new PhysUnitsBuilder();
    }

    /**
     * Works on createClone() of the given registry, not on the registry itself.
     */
    public static PhysUnitsBuilder builder(PhysUnits physUnits) {
        return new PhysUnitsBuilder(physUnits);
    }


    PhysUnits() {
    }

    void addUnit(PhysUnit physUnit) {
        units.put(physUnit.toString(), physUnit);
    }

    /**
     * Both units must be registered, or IllegalArgumentException is thrown before anything is
     * stored.
     */
    void addTransformation(PhysUnit fromUnit, PhysUnit toUnit, UnitTransformation.Transformer transformer) {
        checkUnits(fromUnit, toUnit);
        addTransformation(UnitTransformation.of(fromUnit, toUnit, transformer));
    }

    /**
     * Stores four lookups: for V×A=W, both V×A and A×V give W, W/V gives A and W/A gives V.
     */
    void addRelation(PhysUnit factor1, PhysUnit factor2, PhysUnit product) {
        checkUnit("factor-1", factor1);
        checkUnit("factor-2", factor2);
        checkUnit("product", product);
        multUnitRelations.put(factor1, factor2, product);
        multUnitRelations.put(factor2, factor1, product);
        divUnitRelations.put(product, factor1, factor2);
        divUnitRelations.put(product, factor2, factor1);
    }

    /**
     * A null or unregistered unit makes checkUnits throw, and that is reported as empty, like a
     * missing pair; a unit to itself is also empty.
     */
    public Optional<UnitTransformation> findTransformation(PhysUnit fromUnit, PhysUnit toUnit) {
        try {
            checkUnits(fromUnit, toUnit);
            return Optional.ofNullable(transformationMap.get(fromUnit, toUnit));
        }
        catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Equal names count as convertible even when unregistered; an unknown name otherwise yields
     * false, not an exception.
     */
    public boolean canTransform(String fromUnit, String toUnit) {
        if(fromUnit == null && toUnit == null) {
            return true;
        }
        if(fromUnit == null || toUnit == null) {
            return false;
        }
        if(fromUnit.equals(toUnit)) {
            return true;
        }
        return findTransformation(getUnit(fromUnit), getUnit(toUnit)).isPresent();
    }

    /**
     * Breadth-first closure: each newly stored conversion is chained after stored ones starting at
     * its target and before those ending at its source, and the composites are queued in turn.
     */
    private void addTransformation(UnitTransformation unitTransformation) {
        List<UnitTransformation> transformationQueue = new LinkedList<>();
        transformationQueue.add(unitTransformation);
        while (!transformationQueue.isEmpty()) {
            UnitTransformation transformation = transformationQueue.remove(0);
            PhysUnit fromUnit = transformation.getFromUnit();
            PhysUnit toUnit = transformation.getToUnit();
            // Chaining a→b with b→a gives a→a, which is dropped.
            if (fromUnit == toUnit) {
                continue;
            }
            // is transformation from fromUnit to toUnit already registered?
            if (findTransformation(fromUnit, toUnit).isEmpty()) {
                // A pair is stored once and never expanded again, which ends the loop; the first
                // conversion found for a pair wins.
                registerUnitTransformation(transformation);
                // With min→s (×60) stored, adding h→min (×60) queues h→s, turning 1 h into 3600 s.
                for (UnitTransformation t : unitTransformationList) {
                    if (t.getFromUnit().equals(toUnit)) {
                        transformationQueue.add(UnitTransformation.of(transformation, t));
                    }
                    if (t.getToUnit().equals(fromUnit)) {
                        transformationQueue.add(UnitTransformation.of(t, transformation));
                    }
                }
            }
        }
    }

    /**
     * A matching unit name returns the same instance without consulting the registry. A failed
     * lookup, also of an unknown unit name, is reported again with both unit names as given.
     */
    public PhysValue transform(PhysValue from, String toUnit) throws ArithmeticException {
        if (from.getUnit().equals(toUnit)) {
            return from;
        }
        try {
            if (!hasUnit(toUnit)) {
                throw new ArithmeticException();
            }
            return transform(from, getUnit(toUnit));
        }
        catch (ArithmeticException e) {
            throw new ArithmeticException(I18n.msg("cant-transform", I18n.unit(from.getUnit()), I18n.unit(toUnit)));
        }
    }

    /**
     * An unregistered source unit or a missing conversion ends in ArithmeticException.
     */
    public PhysValue transform(@NotNull PhysValue from, @NotNull PhysUnit toUnit) throws ArithmeticException {
        if (from.getUnit().equals(toUnit.toString())) {
            return from;
        }
        return findTransformation(getUnit(from.getUnit()), toUnit)
                .map(t -> t.transform(from))
                .orElseThrow(() -> new ArithmeticException(I18n.msg("cant-transform", I18n.unit(from.getUnit()), I18n.unit(toUnit))));
    }

    RelationTransformations findMultTransformations(PhysUnit unit1, PhysUnit unit2) {
        return buildRelationTransformations(unit1, unit2, multUnitRelations);
    }


    RelationTransformations findDivTransformations(PhysUnit unit1, PhysUnit unit2) {
        return buildRelationTransformations(unit1, unit2, divUnitRelations);
    }

    /**
     * The unit plus every unit it has a stored conversion to, which, given the closure, is
     * everything it can reach.
     */
    Set<PhysUnit> getPossibleTargetUnits(PhysUnit unit) {
        Set<PhysUnit> result = new HashSet<>();
        result.add(unit);
        result.addAll(transformationMap.getUnit2Set(unit));
        return result;
    }

    /**
     * Takes the first reachable unit of unit1, in HashSet order, that has a partner reachable from
     * unit2, so when several pairs fit the choice isn't fixed. For example, 2 min × 3 m/s may give
     * min→s, null and m, so 120 s × 3 m/s = 360 m. The result is null if nothing fits.
     */
    RelationTransformations buildRelationTransformations(PhysUnit unit1, PhysUnit unit2, TwoUnitsMap<PhysUnit> relationMap) {
        Set<PhysUnit> set1 = getPossibleTargetUnits(unit1);
        Set<PhysUnit> set2 = getPossibleTargetUnits(unit2);
        for (PhysUnit u1 : set1) {
            Set<PhysUnit> u2Set = relationMap.getUnit2Set(u1);
            u2Set.retainAll(set2);
            if (!u2Set.isEmpty()) {
                PhysUnit u2 = u2Set.iterator().next();
                UnitTransformation t1 = null;
                UnitTransformation t2 = null;
                if (!u1.equals(unit1)) {
                    t1 = transformationMap.get(unit1, u1);
                }
                if (!u2.equals(unit2)) {
                    t2 = transformationMap.get(unit2, u2);
                }
                return new RelationTransformations(t1, t2, relationMap.get(u1, u2));
            }
        }
        return null;
    }

    /**
     * Conversion from u1 to some reachable unit without NO_ADD, so 20 °C yields the K conversion,
     * 20 + 273.15 = 293.15 K. Null if there is none, and also when u1 itself is picked, as no
     * unit-to-itself entry exists.
     */
    UnitTransformation getAddableTransformation(PhysUnit u1) {
        for(PhysUnit u2: getPossibleTargetUnits(u1)) {
            if(!u2.isFlag(PhysUnit.Flag.NO_ADD)) {
                return transformationMap.get(u1, u2);
            }
        }
        return null;
    }

    public PhysUnit getUnit(String name) {
        return units.get(name);
    }

    public boolean hasUnit(String name) {
        return units.containsKey(name);
    }

    private void registerUnitTransformation(UnitTransformation unitTransformation) {
        transformationMap.put(unitTransformation.getFromUnit(), unitTransformation.getToUnit(), unitTransformation);
        unitTransformationList.add(unitTransformation);
    }

    private void checkUnits(PhysUnit fromUnit, PhysUnit toUnit) {
        checkUnit("from-unit", fromUnit);
        checkUnit("to-unit", toUnit);
    }

    /**
     * A null unit fails like an unregistered one; the title is itself a message key.
     */
    private void checkUnit(String title, PhysUnit unit) {
        if (unit == null || !units.containsKey(unit.toString())) {
            throw new IllegalArgumentException(I18n.msg("unknown-type-unit", I18n.msg(title), I18n.unit(unit)));
        }
    }

    /**
     * Read-only view that still shows units added later.
     */
    public Map<String, PhysUnit> getUnits() {
        return Collections.unmodifiableMap(units);
    }
    /**
     * New units map and conversion list that hold the same unit and conversion objects; the three
     * pair maps are filled by cloneTo.
     */
    public PhysUnits createClone() {
        PhysUnits clone = new PhysUnits();
        clone.units.putAll(units);
        clone.unitTransformationList.addAll(unitTransformationList);
        this.transformationMap.cloneTo(clone.transformationMap);
        multUnitRelations.cloneTo(clone.multUnitRelations);
        divUnitRelations.cloneTo(clone.divUnitRelations);
        return clone;
    }

}
