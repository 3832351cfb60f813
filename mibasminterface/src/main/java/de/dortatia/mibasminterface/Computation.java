/*
 * Holds one formula string and compares instances by that string alone, so two Computation objects
 * with equal formulas, or both null, are equal and share a hash code; ContractDescription equality
 * relies on this.
 */
package de.dortatia.mibasminterface;

import java.util.Objects;

/**
 * A consumption formula of a contract, a physexpression over meter ids.
 */
public class Computation {
    private String formula;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(formula, ((Computation) o).formula);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(formula);
    }
}
