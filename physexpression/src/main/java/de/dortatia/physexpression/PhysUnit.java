/*
 * Names a unit and carries flags. Identity is the name alone, so two units with the same name but
 * different flags are equal and hash alike.
 */
package de.dortatia.physexpression;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class PhysUnit {
    /**
     * NO_ADD makes addOrSubtract convert even equal units and apply the unit's addable
     * transformation.
     */
    public enum Flag {SCALED, NO_ADD}

    private final String name;
    private final Set<Flag> flags = EnumSet.noneOf(Flag.class);

    public PhysUnit(String name, Collection<Flag> flags) {
        this.name = name;
        this.flags.addAll(flags);
    }

    public PhysUnit(String name, Flag... flags) {
        this(name, Arrays.asList(flags));
    }


    public Set<Flag> getFlags() {
        // Read-only view; no shown method changes the flags after construction.
        return Collections.unmodifiableSet(flags);
    }

    public boolean isFlag(Flag flag) {
        return flags.contains(flag);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PhysUnit physUnit = (PhysUnit) o;
        return name.equals(physUnit.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
