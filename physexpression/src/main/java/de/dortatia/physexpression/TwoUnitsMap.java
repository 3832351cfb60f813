/*
 * Stores values in two levels, keyed first by source unit and then by target unit. Lookups return
 * null or empty collections when a source unit is absent, and cloneTo copies each inner map so
 * that the clone gets its own inner maps.
 */
package de.dortatia.physexpression;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Map from source unit to target unit to some transformation object.
 */
class TwoUnitsMap<T> extends HashMap<PhysUnit, HashMap<PhysUnit, T>> {
    void put(PhysUnit unit1, PhysUnit unit2, T value) {
        // putIfAbsent keeps the first value stored for a pair, so a later put for the same pair is
        // ignored.
        computeIfAbsent(unit1, k -> new HashMap<>()).putIfAbsent(unit2, value);
    }

    T get(@NotNull PhysUnit unit1, @NotNull PhysUnit unit2) {
        Map<PhysUnit, T> unit2Map = get(unit1);
        return unit2Map != null ? unit2Map.get(unit2) : null;
    }

    Set<PhysUnit> getUnit2Set(@NotNull PhysUnit unit1) {
        Map<PhysUnit, T> unit2Map = get(unit1);
        // Returns a copy, so changing the returned set leaves this map untouched.
        return unit2Map != null ? new HashSet<>(unit2Map.keySet()) : Collections.emptySet();
    }

    Map<PhysUnit, T> getUnit2Map(@NotNull PhysUnit unit1) {
        Map<PhysUnit, T> unit2Map = get(unit1);
        // Returns the live inner map when one exists, so writes to it change this map.
        return unit2Map != null ? unit2Map : Collections.emptyMap();
    }

    Set<PhysUnit> getUnit1Set() {
        return Collections.unmodifiableSet(keySet());
    }

    /**
     * HashMap.put replaces any inner map the clone already holds for that unit. The values
     * themselves are shared, not copied.
     */
    void cloneTo(TwoUnitsMap<T> clone) {
        for (PhysUnit fromUnit: keySet())
            clone.put(fromUnit, new HashMap<>(get(fromUnit)));
    }
}
