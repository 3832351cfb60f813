package de.dortatia.mibasmserver.consumption;

import de.dortatia.mibasminterface.Computation;
import de.dortatia.mibasminterface.ContractDescription;
import de.dortatia.mibasmserver.meters.MeterReadings;
import de.dortatia.physexpression.PhysExpression;
import de.dortatia.physexpression.PhysExpressionBuilder;
import de.dortatia.physexpression.PhysValue;
import de.dortatia.physexpression.SyntaxError;

import java.lang.invoke.MethodHandles;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes the monthly consumption for a contract.
 */
public class ConsumptionComputation {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    private final ContractDescription contractDescription;
    private final MeterReadings previousMeterReadings;
    private final MeterReadings currentMeterReadings;

    /**
     * Builder for {@link ConsumptionComputation}
     */
    public static class Builder {

        private ContractDescription contractDescription;
        private MeterReadings previousMeterReadings;
        private MeterReadings currentMeterReadings;

        private Builder() {
            // use builder method
        }

        /**
         * Mandatory: Sets the contract description of the object for which the consumption is computed.
         *
         * @param contractDescription Contract description of the object for which to compute the consumption. Beginn and
         *                            end date of the contract must cover the computation period.
         * @return the builder object
         */
        public Builder withContractDescription(ContractDescription contractDescription) {
            this.contractDescription = contractDescription;

            return this;
        }

        /**
         * Mandatory: Computes set the meter values for the previous period. This is the beginning of the
         * computation period.
         *
         * @param previousMeterReadings Meter values at the beginning of the period for which the consumption is
         *                              computed
         * @return the builder object
         */
        public Builder withPreviousMeterReadings(MeterReadings previousMeterReadings) {
            this.previousMeterReadings = previousMeterReadings;

            return this;
        }

        /**
         * Mandatory: The meter readings for the current time
         *
         * @param currentMeterReadings the current meter readings
         * @return the builder object
         */
        public Builder withCurrentMeterReadings(MeterReadings currentMeterReadings) {
            this.currentMeterReadings = currentMeterReadings;

            return this;
        }

        /**
         * All three inputs are mandatory. A missing one fails here with a NullPointerException
         * rather than later inside compute.
         */
        public ConsumptionComputation build() {
            Objects.requireNonNull(contractDescription);
            Objects.requireNonNull(previousMeterReadings);
            Objects.requireNonNull(currentMeterReadings);

            return new ConsumptionComputation(contractDescription, previousMeterReadings, currentMeterReadings);
        }
    }

    private ConsumptionComputation(ContractDescription contractDescription,
        MeterReadings previousMeterReadings,
        MeterReadings currentMeterReadings) {

        this.contractDescription = contractDescription;
        this.previousMeterReadings = previousMeterReadings;
        this.currentMeterReadings = currentMeterReadings;
    }

    /**
     * Returns a builder for an instance of {@link ConsumptionComputation}
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Computes the {@link MonthlyConsumption} for the given {@link ContractDescription} and {@link MeterReadings}
     *
     * @param gtz current GradTagsZahl
     * @return according {@link MonthlyConsumption} object if a valid object could be computed, otherwise null, e.g.
     * for a contract that started after the beginning of the computation period.
     */
    public MonthlyConsumption compute(double gtz) {

        // A contract starting on the date of the previous readings is still computed. Only a later
        // start yields null.
        if (contractDescription.getStart().isAfter(previousMeterReadings.getLocalDate())) {
            logger.debug("Contract for object {} starts after begin of period", contractDescription.getObjectName());
            // contract starts after begin of period nothing to compute
            return null;
        }

        // A null end means the contract is open-ended. The extra day keeps a contract that ends
        // the day before the current readings. Ending the day before readings dated the 1st gives
        // the 1st, which is not before the 1st, so it is computed. Ending two days before yields
        // null.
        if ((contractDescription.getEnd() != null) &&
            contractDescription.getEnd().plusDays(1).isBefore(currentMeterReadings.getLocalDate())) {
            logger.debug("Contract for object {} ends {}, before end of period {}", contractDescription.getObjectName(),
                contractDescription.getEnd(), currentMeterReadings.getLocalDate());
            // contract ends before end of period, nothing to compute
            return null;
        }

        final MonthlyConsumption.Builder builder = MonthlyConsumption.build(contractDescription.getId())
            .start(previousMeterReadings.getLocalDate())
            .end(currentMeterReadings.getLocalDate());

        // Counts whole days with the end date exclusive. Readings on the 1st of January and the
        // 1st of February give 31.
        builder.days((int) previousMeterReadings.getLocalDate()
            .until(currentMeterReadings.getLocalDate(), ChronoUnit.DAYS));

        builder.gtz(gtz);

        // Collects one variable per meter id, holding that meter's delta. The contract formulas
        // refer to meters by these ids.
        PhysExpressionBuilder expressionBuilder = PhysExpression.builder();
        // Only meters present in both readings get a variable. A meter that appears in just one of
        // them is left out.
        for (String meterId : currentMeterReadings.getMeterIds()) {
            if (previousMeterReadings.contains(meterId)) {
                try {
                    // A separate builder keeps the helper variables "current" and "previous" out
                    // of the one used to evaluate the contract formulas.
                    final PhysValue delta = PhysExpression.builder()
                        .withVariable("current", currentMeterReadings.get(meterId).getValue())
                        .withVariable("previous", previousMeterReadings.get(meterId).getValue())
                        .evaluate("current - previous");
                    expressionBuilder.withVariable(meterId, delta);
                } catch (Exception e) {
                    logger.error("Error computing delta: {}", e, e);
                }
            }
        }

        logger.debug("Computing consumption for object {}, contract id {}", contractDescription.getObjectName(),
            contractDescription.getId());
        // A consumption type without a formula in the contract stays null in the result.
        computeConsumption("heat-energy", expressionBuilder, builder::heatEnergyConsumption);
        computeConsumption("hot-water", expressionBuilder, builder::warmWaterConsumption);
        computeConsumption("cold-water", expressionBuilder, builder::coldWaterConsumption);

        return builder.build();
    }

    /**
     * Evaluates the contract formula for the given type and passes the result to the setter. Only
     * a SyntaxError is caught and logged, leaving the value unset. Other exceptions reach the
     * caller of compute.
     */
    private void computeConsumption(String type, PhysExpressionBuilder expressionBuilder,
        Consumer<PhysValue> valueSetter) {
        if (contractDescription.getComputations().containsKey(type)) {
            final Computation computation = contractDescription.getComputations().get(type);

            try {
                PhysValue value = expressionBuilder.evaluate(computation.getFormula());
                logger.debug("Evaluated {} expression: {} = {}", type, computation.getFormula(), value);
                valueSetter.accept(value);
            } catch (SyntaxError e) {
                logger.error("Error evaluation expression {} : {}", computation.getFormula(), e.toString());
            }

        } else {
            logger.debug("No computation given for type {}", type);
        }
    }
}
