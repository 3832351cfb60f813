package de.dortatia.physexpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * UnitTransformation instances describes a way to transform a {@link PhysValue} of a given source unit into another
 * value with a target unit. This is done by means of a chain of one or more consecutive applications of {@link Transformer}s.
 */
public class UnitTransformation {
    private final PhysUnit fromUnit;
    private final PhysUnit toUnit;
    /**
     * Always holds at least one transformer, and they are applied in array order.
     */
    private final Transformer[] transformers;

    private UnitTransformation(PhysUnit fromUnit, PhysUnit toUnit, Transformer[] transformers) {
        this.fromUnit = fromUnit;
        this.toUnit = toUnit;
        this.transformers = transformers;
    }

    /**
     * Creates a new unit transformation with a single {@link Transformer}.
     * @param fromUnit the source unit
     * @param toUnit the target unit
     * @param transformer an object that converts the value in source unit into the target unit
     * @return the new transformation object
     */
    public static UnitTransformation of(PhysUnit fromUnit, PhysUnit toUnit, Transformer transformer) {
        return new UnitTransformation(fromUnit, toUnit, new Transformer[] {transformer} );
    }

    /**
     * Creates a new unit transformation as a chain of other transformations.
     * @param transformation first one in a chain of transformations
     * @param transformations further transformations to be chained
     * @return the new transformation object
     */
    public static UnitTransformation of(UnitTransformation transformation, UnitTransformation... transformations) {
        List<UnitTransformation> list = new ArrayList<>();
        list.add(transformation);
        list.addAll(Arrays.asList(transformations));
        return of(list);
    }

    /**
     * Creates a new unit transformation as a chain of other transformations.
     * @param transformations the chain of transformations
     * @return the new transformation object
     */
    public static UnitTransformation of(List<UnitTransformation> transformations) {
        // Only the first source unit and the last target unit are kept. Adjacent transformations
        // are not checked, so the caller must pass them with matching units.
        if (transformations.isEmpty())
            throw new IllegalArgumentException(I18n.msg("transformation-missing"));
        PhysUnit fromUnit = transformations.get(0).getFromUnit();
        PhysUnit toUnit = transformations.get(transformations.size()-1).getToUnit();
        List<Transformer> transformers = new ArrayList<>();
        // Flattens in list order. For example, m to cm (times 100) followed by cm to mm (times 10)
        // becomes [times 100, times 10], so 2 m gives 2000 mm.
        transformations.forEach(t -> transformers.addAll(Arrays.asList(t.transformers)));
        return new UnitTransformation(fromUnit, toUnit, transformers.toArray(new Transformer[0]));
    }

    /**
     * @return source unit of this transformation object
     */
    public PhysUnit getFromUnit() {
        return fromUnit;
    }

    /**
     * @return target unit of this transformation object
     */
    public PhysUnit getToUnit() {
        return toUnit;
    }

    /**
     * Converts a value with source unit into target unit using the defined transformation chain.
     * @param fromValue value with a unit matching this object's source unit
     * @return value with target unit
     */
    public PhysValue transform(PhysValue fromValue) {
        // Compares strings, so the value's unit must be spelled exactly as fromUnit renders it.
        if (!fromValue.getUnit().equals(fromUnit.toString()))
            throw new IllegalArgumentException(I18n.msg("unit-transform-mismatch", I18n.unit(fromValue.getUnit()),
                    I18n.unit(fromUnit)));
        double value = fromValue.getValue();
        for (Transformer transformer: transformers)
            value = transformer.apply(value);
        return new PhysValue(value, toUnit.toString());
    }

    @Override
    public String toString() {
        return "UnitTransformation{" +
                "fromUnit=" + fromUnit +
                ", toUnit=" + toUnit +
                ", transformerCount=" + transformers.length +
                '}';
    }

    /**
     * Converts a numeric value into another numeric value.
     */
    public interface Transformer extends Function<Double, Double> {
    }
}
