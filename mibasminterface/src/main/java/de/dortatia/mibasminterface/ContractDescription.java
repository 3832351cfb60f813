/*
 * Carries one tenant contract as a mutable bean, one getter and setter per field, which
 * HouseDescription reads and writes as JSON inside its contract list. Equality and hash code cover
 * every field, nested formulas included, so a parsed copy equals the original only when all values
 * match, and JsonTest's round trip depends on that. Nothing is validated except that the formula
 * map is never set to null.
 */
package de.dortatia.mibasminterface;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A tenant contract: the object it covers, its period (end null while it runs), its consumption
 * formulas keyed "heat-energy", "hot-water" and "cold-water", and the tenant's address. A null
 * email means the consumption is sent as a printed letter.
 */
public class ContractDescription {
    private String id;
    private String objectName;
    private String title;
    private String email;
    private LocalDate start;
    private LocalDate end;
    /**
     * A LinkedHashMap keeps formulas in the order they were added or parsed. It starts empty
     * rather than null and the setter refuses null, so callers can use the map without a null
     * check.
     */
    private Map<String, Computation> computations = new LinkedHashMap<>();
    private int heatingArea;
    private double meanYearlyHeatConsumptionPerM2;
    private String forename;
    private String name;
    private String street1;
    private String street2;
    private String zip;
    private String city;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public LocalDate getStart() {
        return start;
    }

    public void setStart(LocalDate start) {
        this.start = start;
    }

    public LocalDate getEnd() {
        return end;
    }

    public void setEnd(LocalDate end) {
        this.end = end;
    }

    /**
     * Returns the field itself, not a copy, so adding or removing formulas through it changes this
     * contract and its equality and hash code.
     */
    public Map<String, Computation> getComputations() {
        return computations;
    }

    public void setComputations(Map<String, Computation> computations) {
        // A null map throws NullPointerException here, so getComputations never hands a null to
        // its callers.
        this.computations = Objects.requireNonNull(computations);
    }

    public int getHeatingArea() {
        return heatingArea;
    }

    public void setHeatingArea(int heatingArea) {
        this.heatingArea = heatingArea;
    }

    public double getMeanYearlyHeatConsumptionPerM2() {
        return meanYearlyHeatConsumptionPerM2;
    }

    public void setMeanYearlyHeatConsumptionPerM2(double meanYearlyHeatConsumptionPerM2) {
        this.meanYearlyHeatConsumptionPerM2 = meanYearlyHeatConsumptionPerM2;
    }

    public String getForename() {
        return forename;
    }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContractDescription that = (ContractDescription) o;
        // Map.equals ignores key order and compares each Computation by its formula. The double
        // goes through Double.compare, so NaN equals NaN and 0.0 differs from -0.0, unlike with
        // ==.
        return Objects.equals(id, that.id) && Objects.equals(objectName, that.objectName) &&
                Objects.equals(title, that.title) && Objects.equals(email, that.email) &&
                Objects.equals(start, that.start) && Objects.equals(end, that.end) &&
                Objects.equals(computations, that.computations) && heatingArea == that.heatingArea &&
                Double.compare(meanYearlyHeatConsumptionPerM2, that.meanYearlyHeatConsumptionPerM2) == 0 &&
                Objects.equals(forename, that.forename) && Objects.equals(name, that.name) &&
                Objects.equals(street1, that.street1) && Objects.equals(street2, that.street2) &&
                Objects.equals(zip, that.zip) && Objects.equals(city, that.city);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares. The boxed double's hash agrees with
        // Double.compare equality, so equal contracts always hash alike.
        return Objects.hash(id, objectName, title, email, start, end, computations, heatingArea,
                meanYearlyHeatConsumptionPerM2, forename, name, street1, street2, zip, city);
    }
}
