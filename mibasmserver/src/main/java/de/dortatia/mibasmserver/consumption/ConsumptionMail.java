/*
 * Builds a German-language HTML consumption report for one rental contract and sends it through a
 * mail session. A builder collects the house and contract descriptions, two sets of meter readings
 * and a list of monthly consumptions. build() creates the instance and immediately renders the
 * whole report into one string buffer by calling the section generators in a fixed order. Contract
 * computations are parsed as physical-unit expressions whose variables are meter ids. send() only
 * adds a subject and hands over the finished buffer.
 */
package de.dortatia.mibasmserver.consumption;

import de.dortatia.mibasminterface.Computation;
import de.dortatia.mibasminterface.ContractDescription;
import de.dortatia.mibasminterface.HouseDescription;
import de.dortatia.mibasminterface.MeterDescription;
import de.dortatia.mibasmserver.devices.MeterSample;
import de.dortatia.mibasmserver.mail.MailOptions;
import de.dortatia.mibasmserver.mail.MailSession;
import de.dortatia.mibasmserver.meters.MeterReadings;
import de.dortatia.mibasmserver.util.GradTagsZahl;
import de.dortatia.mibasmserver.util.Html;
import de.dortatia.mibasmserver.util.HtmlMailStyles;
import de.dortatia.physexpression.PhysExpression;
import de.dortatia.physexpression.PhysExpressionBuilder;
import de.dortatia.physexpression.PhysValue;
import de.dortatia.physexpression.PhysValueFormatter;
import de.dortatia.physexpression.SyntaxError;

import java.lang.invoke.MethodHandles;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Once build() returns, the HTML is complete. Only generateMail's section methods write to the
 * buffer, so getHtmlMail and send always see the same text however often they are called.
 */
public class ConsumptionMail
{

    public static final String FIGURE_SPACE = "&numsp;"; // Unicode Character 'FIGURE SPACE' (U+2007)
    public static final String HORIZONTAL_LINE = "&#9135;"; // Unicode Character 'HORIZONTAL LINE EXTENSION' (U+23AF)
    /**
     * Pre-rendered markup of an empty br element, used as a line break inside the address
     * paragraphs.
     */
    public static final String BR = Html.tag("br").build();

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    /**
     * Numeric day.month.year, so the result does not depend on the default locale.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * German full month name followed by the year; used in section headers, column headers and the
     * mail subject.
     */
    private static final DateTimeFormatter MONTH_FORMATTER = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMANY);
    private static final DateTimeFormatter MONTH_NAME_FORMATTER = DateTimeFormatter.ofPattern("MMMM", Locale.GERMANY);

    private static final String SMALL_NB_SPACE = "\u202F";
    /**
     * Value with no decimals, a narrow no-break space, then the unit; for example 1234.6 kWh is
     * shown as "1235 kWh" with the narrow space between number and unit.
     */
    private static final PhysValueFormatter FORMAT_0 = PhysValueFormatter.ofFormatString("%1.0f" + SMALL_NB_SPACE + "%s");
    private static final PhysValueFormatter FORMAT_1 = PhysValueFormatter.ofFormatString("%1.1f" + SMALL_NB_SPACE + "%s");

    /**
     * Maps contract computation keys to the German labels shown in the consumption table; a key
     * not listed here yields a null label for its row.
     */
    private static final Map<String, String> CONSUMPTION_TYPES_MAP = new HashMap<>();
    static
    {
        CONSUMPTION_TYPES_MAP.put("heat-energy", "Wärmeverbrauch");
        CONSUMPTION_TYPES_MAP.put("hot-water", "Warmwasserverbrauch");
        CONSUMPTION_TYPES_MAP.put("cold-water", "Kaltwasserverbrauch");
    }

    private final HouseDescription houseDescription;
    private final ContractDescription contractDescription;
    private final MeterReadings currentReadings;
    private final MeterReadings previousReadings;
    private final List<MonthlyConsumption> consumptions;
    /**
     * Always element 0 of consumptions; the other elements are reached only by offset in
     * generateMonthComparison.
     */
    private final MonthlyConsumption currentConsumption;
    private final String replyTo;
    private final String version;

    /**
     * Filled in document order by appendToMail; every section method writes here and nowhere else.
     */
    private final StringBuilder mailBuilder = new StringBuilder();

    /**
     * Collects the optional parts of the report; the house and contract descriptions are set by
     * the static builder(...) method. Readings and consumptions must be set before build(),
     * because rendering reads them at once.
     */
    public static class Builder
    {
        private HouseDescription houseDescription;
        private ContractDescription contractDescription;
        private MeterReadings currentReadings;
        private MeterReadings previousReadings;
        private List<MonthlyConsumption> consumptions;
        private String replyTo = null;
        private String version = null;

        /**
         * Private, so builder(...) is the only way to get an instance and the two descriptions are
         * always set.
         */
        private Builder() {}

        public Builder withCurrentReadings(MeterReadings currentReadings)
        {
            this.currentReadings = currentReadings;
            return this;
        }

        public Builder withPreviousReadings(MeterReadings previousReadings)
        {
            this.previousReadings = previousReadings;
            return this;
        }

        public Builder withConsumptions(List<MonthlyConsumption> consumptions)
        {
            this.consumptions = consumptions;
            return this;
        }

        public Builder withReplyTo(String replyTo)
        {
            this.replyTo = replyTo;
            return this;
        }

        public Builder withVersion(String version)
        {
            this.version = version;
            return this;
        }

        /**
         * Rendering happens here, not lazily: later changes to the builder or to the passed
         * readings have no effect on the returned report.
         */
        public ConsumptionMail build()
        {
            ConsumptionMail result = new ConsumptionMail(houseDescription, contractDescription, currentReadings, previousReadings, consumptions, replyTo, version);
            result.generateMail();
            return result;
        }

    }

    private ConsumptionMail(HouseDescription houseDescription, ContractDescription contractDescription, MeterReadings currentReadings, MeterReadings previousReadings, List<MonthlyConsumption> consumptions, String replyTo, String version)
    {
        this.houseDescription = houseDescription;
        this.contractDescription = contractDescription;
        this.currentReadings = currentReadings;
        this.previousReadings = previousReadings;
        this.consumptions = consumptions;
        // Requires a non-null, non-empty list, otherwise construction fails here; index 0 is
        // treated as the reporting month.
        this.currentConsumption = consumptions.get(0);
        this.replyTo = replyTo;
        this.version = version;
    }

    public static Builder builder(HouseDescription houseDescription, ContractDescription contractDescription)
    {
        Builder result = new Builder();
        result.houseDescription = houseDescription;
        result.contractDescription = contractDescription;
        return result;
    }

    /**
     * Sections appear in the mail in exactly the order of these calls. Each section that has
     * nothing to show appends nothing, except the month comparison table, which keeps its header
     * row.
     */
    private void generateMail()
    {
        // A contract without an email address gets a printed letter. That adds the address block
        // at the top and the request for an email address in the footer.
        final boolean snailMail = contractDescription.getEmail() == null;
        if (snailMail)
        {
            generateSnailMailAddressBlock();
        }
        appendToMail(Html.tag("p").content(contractDescription.getTitle()));

        String header = snailMail ? "in diesem Brief " : "in dieser Mail ";
        // The month named here comes from the previous readings' date, that is the start of the
        // reported period.
        header += "erhalten Sie aktuelle Zählerstände und Verbrauchsdaten für den Monat " +  formatMonthName(previousReadings.getLocalDate());
        appendToMail(Html.tag("p").content(header));

        generateMetersTable();

        generateConsumptionTable();

        generateConsumptionComparison();

        // Offset 1 and offset 12 into consumptions; the labels assume the list holds one entry per
        // month, newest first.
        generateMonthComparison("Vormonat", 1);
        generateMonthComparison("Vorjahresmonat", 12);

        generateFooter(snailMail);

        generateCreator();
    }

    /**
     * Lists only the meters that some contract formula actually uses, each with its two readings
     * and their difference; the table is emitted only if at least one such meter has both
     * readings.
     */
    private void generateMetersTable()
    {
        int rows = 0;

        final Html table = Html.tag("table")
                .style(HtmlMailStyles.STYLE_TABLE)
                ;

        final Html trh = Html.tag("tr");
        trh.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content("Zähler"));
        trh.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content("Zählerstand am " + formatDate(previousReadings.getLocalDate())));
        trh.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content("Zählerstand am " + formatDate(currentReadings.getLocalDate())));
        trh.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content("Verbrauch"));
        table.content(trh);

        // Every current meter id is bound to zero only so that formulas parse; the values are
        // never evaluated, only the set of used variables matters.
        final PhysExpressionBuilder expressionBuilder = PhysExpression.builder();
        for (String meterName : currentReadings.getMeterIds())
        {
            expressionBuilder.withVariable(meterName, PhysValue.ZERO);
        }

        // Meter ids in first-seen order across all formulas, without duplicates, so each meter
        // gets one row even if several formulas use it.
        final List<String> meterIds = new ArrayList<>();
        for (Map.Entry<String, Computation> entry : contractDescription.getComputations().entrySet())
        {
            try
            {
                // A formula that fails to parse contributes no meters here; the consumption table
                // logs the same failure.
                PhysExpression expression = expressionBuilder.parse(entry.getValue().getFormula());
                expression.getUsedVariables().forEach(id -> {
                    if (! meterIds.contains(id))
                    {
                        meterIds.add(id);
                    }
                });
            }
            catch (SyntaxError ignore) {
                // Ignore, will be handled when processing consumption table.
            }
        }

        for (String meterId : meterIds)
        {
            MeterSample previousSample = previousReadings.get(meterId);
            MeterSample currentSample = currentReadings.get(meterId);
            // A meter missing from either reading set is skipped rather than shown with a zero.
            if (previousSample != null && currentSample != null)
            {
                rows++;
                Html tr = Html.tag("tr");
                tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT).content(houseDescription.getMeterDescriptions().get(meterId).getName()));
                tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL_TOP_LINE).content(previousSample.getValue().format(FORMAT_0)));
                tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL_TOP_LINE).content(currentSample.getValue().format(FORMAT_0)));
                // Consumption is current minus previous; for readings 1200 kWh and 1350 kWh this
                // cell shows 150 kWh.
                tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL_TOP_LINE).content(delta(previousSample.getValue(), currentSample.getValue()).format(FORMAT_0)));
                table.content(tr);
            }
        }

        // The section header is written together with the table, so no heading appears above an
        // empty table.
        if (rows > 0)
        {
            appendToMail(Html.tag(HtmlMailStyles.HEADER_TAG).content("Zählerstände"));
            appendToMail(table);
        }

    }

    /**
     * For each contract computation that is not a simple expression, shows two rows: the formula
     * written with meter names, then the same formula with the meter consumptions and its result.
     * Computations that fail are logged and left out.
     */
    private void generateConsumptionTable()
    {
        int rows = 0;

        final Html table = Html.tag("table")
                .style(HtmlMailStyles.STYLE_TABLE)
                ;

        final Html trh = Html.tag("tr");

        trh.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content("Verbrauchstyp"));
        trh.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content("Formel"));
        trh.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content("Ergebnis"));
        table.content(trh);

        final PhysExpressionBuilder expressionBuilder = PhysExpression.builder();
        for (String meterName : currentReadings.getMeterIds())
        {
            // Meters without a previous reading stay unbound, so any formula that uses them fails
            // in parse or evaluate and lands in the catch below.
            if (previousReadings.get(meterName) != null)    // Might be null.
            {
                // Variables hold the period's consumption per meter, not the raw readings.
                expressionBuilder.withVariable(meterName, delta(previousReadings.get(meterName).getValue(), currentReadings.get(meterName).getValue()));
            }
        }

        for (Map.Entry<String, Computation> entry : contractDescription.getComputations().entrySet())
        {
            try
            {
                PhysExpression expression = expressionBuilder.parse(entry.getValue().getFormula());
                // Expressions the library reports as simple are skipped, so they add neither rows
                // nor to the row count.
                if (expression.isSimple())
                {
                    // Don't show simple expressions.
                    continue;
                }
                // Evaluated before any row is built, so an evaluation error adds nothing to the
                // table.
                PhysValue result = expression.evaluate();

                rows++;
                Html tr = Html.tag("tr");

                // Name of computation.
                tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL_TOP_LINE).attribute("rowspan", "2").content(CONSUMPTION_TYPES_MAP.get(entry.getKey())));
                // The cast picks the overload that takes a per-variable formatter; each variable
                // is rendered as its meter's display name instead of its value.
                tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL_TOP_LINE).content(expression.getExpandedExpression((Function<String, PhysValueFormatter>) id -> pv -> houseDescription.getMeterDescriptions().get(id).getName())));
                tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL_TOP_LINE).content("&nbsp;"));
                table.content(tr);

                tr = Html.tag("tr");
                // Second row of the pair: the same formula with each variable shown as its
                // consumption value.
                tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL).content(expression.getExpandedExpression(FORMAT_0)));
                tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_CELL).content(result.format(FORMAT_0)));
                table.content(tr);
            }
            catch (RuntimeException | SyntaxError ex)
            {
                // The exception is passed twice: once to fill the second placeholder and once as
                // the trailing throwable, so the stack trace is logged too.
                logger.error("Exception generating consumption table {}: {}", entry.getValue().getFormula(), ex, ex);

            }
        }

        if (rows > 0)
        {
            appendToMail(Html.tag(HtmlMailStyles.HEADER_TAG).content("Verbrauchsberechnungen"));
            appendToMail(table);
        }
    }

    /**
     * Only when the current month has a heat energy value: shows total, heated area and
     * consumption per square metre. If the contract has a usable yearly mean per square metre, it
     * also adds the monthly share of that mean and the percentage difference to it.
     */
    private void generateConsumptionComparison()
    {
        if (currentConsumption.getHeatEnergyConsumption() != null)
        {
            // We have Wärmeverbrauch information.
            appendToMail(Html.tag(HtmlMailStyles.HEADER_TAG).content("Ihr Wärmeverbrauch im Vergleich"));

            final Html table = Html.tag("table")
                    .style(HtmlMailStyles.STYLE_TABLE)
                    ;

            Html tr = Html.tag("tr");
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                    .content("Gesamtverbrauch"));
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                    .content(currentConsumption.getHeatEnergyConsumption().format(FORMAT_0)));
            table.content(tr);

            tr = Html.tag("tr");
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                    .content("Beheizte Fläche"));
            // Formatted with %d, so the heating area is an integral value.
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                    .content(String.format("%d m\u00B2", contractDescription.getHeatingArea())));
            table.content(tr);

            // Dividing by a unitless value keeps the energy unit, which is why "/m²" is appended
            // to the text. For example 450 kWh over 75 m² gives 6.0 kWh, shown as "6.0 kWh/m²".
            PhysValue energyPerArea = currentConsumption.getHeatEnergyConsumption().div(new PhysValue(contractDescription.getHeatingArea(), ""));
            tr = Html.tag("tr");
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                    .content("Verbrauch pro Fläche"));
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                    .content(energyPerArea.format(FORMAT_1) + "/m\u00B2"));
            table.content(tr);


            double meanYearlyHeatConsumptionPerM2 = contractDescription.getMeanYearlyHeatConsumptionPerM2();
            // A NaN, infinite, zero or negative mean counts as not configured, and the comparison
            // rows are left out.
            if (Double.isFinite(meanYearlyHeatConsumptionPerM2) && meanYearlyHeatConsumptionPerM2 > 0.0)
            {
                PhysValue meanYearlyHeatConsumptionPerM2Phys = new PhysValue(meanYearlyHeatConsumptionPerM2, "kWh");
                tr = Html.tag("tr");
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                        .content("Mittlerer Jahresverbrauch einer vergleichbaren Wohnung"));
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                        .content(meanYearlyHeatConsumptionPerM2Phys.format(FORMAT_1) + "/m\u00B2"));
                table.content(tr);

                // The yearly mean is scaled to the month of the current consumption by the
                // degree-day helper, so cold months get a larger share than warm ones.
                PhysValue meanMonthlyHeatConsumptionPerM2 = GradTagsZahl.yearlyToMonthlyHeatEnergyAdjust(meanYearlyHeatConsumptionPerM2Phys, currentConsumption.getStart());
                tr = Html.tag("tr");
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                        .content("Mittlerer Verbrauch einer vergleichbaren Wohnung im " + MONTH_NAME_FORMATTER.format(currentConsumption.getStart())));
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                        .content(meanMonthlyHeatConsumptionPerM2.format(FORMAT_1) + "/m\u00B2"));
                table.content(tr);

                tr = Html.tag("tr");
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                        .content("Ihr Verbrauch im Vergleich zu dem einer vergleichbaren Wohnung"));
                // Both sides are energy per square metre. A mean of 10 kWh and an own value of 6
                // kWh give (6 − 10) / 10 × 100 = −40, shown as "-40%".
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                        .content(formatComparison(meanMonthlyHeatConsumptionPerM2, energyPerArea)));
                table.content(tr);
            }


            appendToMail(table);
        }
    }

    /**
     * Compares the current month with the entry at monthOffset for heat, warm water and cold
     * water. Each kind of consumption appears only if both months have a value; the header row is
     * always written.
     */
    private void generateMonthComparison(String type, int monthOffset)
    {
        // With offset 12 at least 13 entries are needed; otherwise the section is left out
        // entirely.
        if (consumptions.size() <= monthOffset)
        {
            // No comparison available.
            return;
        }
        final MonthlyConsumption previousConsumption = consumptions.get(monthOffset);
        appendToMail(Html.tag(HtmlMailStyles.HEADER_TAG).content("Vergleich mit dem " + type + " " + formatMonth(previousConsumption.getStart())));

        final Html table = Html.tag("table")
                .style(HtmlMailStyles.STYLE_TABLE)
                ;

        // Header:
        Html tr = Html.tag("tr");
        tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL + HtmlMailStyles.STYLE_LEFT).content("Beschreibung"));
        tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content(formatMonth(previousConsumption.getStart())));
        tr.content(Html.tag("td").style(HtmlMailStyles.STYLE_HEADER_CELL).content(formatMonth(currentConsumption.getStart())));
        table.content(tr);

        // The first column holds the earlier month and the second the current one, matching the
        // header row above.
        if (currentConsumption.getHeatEnergyConsumption() != null &&
                previousConsumption.getHeatEnergyConsumption() != null)
        {
            // We have full Wärmeverbrauch information.
            tr = Html.tag("tr");
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                    .content("Wärmeverbrauch"));
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                    .content(previousConsumption.getHeatEnergyConsumption().format(FORMAT_0)));
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                    .content(currentConsumption.getHeatEnergyConsumption().format(FORMAT_0)));
            table.content(tr);

            // Compares only the calendar month, so this is true for the year-earlier comparison
            // whenever both starts fall in the same month.
            final boolean sameMonth = currentConsumption.getStart().getMonth().equals(previousConsumption.getStart().getMonth());
            // Computed for every heat comparison, but used only in the else branch and in choosing
            // that branch.
            final GradTagsZahl.AdjustResult adjustResult = GradTagsZahl.monthlyHeatEnergyAdjust(
                    currentConsumption.getHeatEnergyConsumption(), currentConsumption.getStart(), currentConsumption.getGtz(),
                    previousConsumption.getStart(), previousConsumption.getGtz());


            // For the same calendar month under the standard degree-day method, only the plain
            // percentage change is shown; in every other case the weather-compensated rows are
            // added.
            if (sameMonth && adjustResult.isDin4713Used)
            {
                tr = Html.tag("tr");
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                        .content("Änderung"));
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                        .content("&nbsp;"));
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                        .content(formatComparison(previousConsumption.getHeatEnergyConsumption(), currentConsumption.getHeatEnergyConsumption())));
                table.content(tr);
            }
            else
            {
                // Add absolute change:

                tr = Html.tag("tr");
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                        .content("Änderung, absolut"));
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                        .content("&nbsp;"));
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                        .content(formatComparison(previousConsumption.getHeatEnergyConsumption(), currentConsumption.getHeatEnergyConsumption())));
                table.content(tr);

                // Add weather compensated change.

                tr = Html.tag("tr");
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                        .content(adjustResult.isDin4713Used ? "Gradtagszahl nach DIN 4731" : "Gradtagszahl aus Außentemperatur"));
                // gtz2 goes under the earlier month's column and gtz1 under the current month's,
                // following the column order of the header.
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                        .content(String.format("%3.1f", adjustResult.gtz2)));
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                        .content(String.format("%3.1f", adjustResult.gtz1)));
                table.content(tr);

                tr = Html.tag("tr");
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                        .content("Wärmeverbrauch, witterungskompensiert"));
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                        .content("&nbsp;"));
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                        .content(adjustResult.adjustedValue.format(FORMAT_0)));
                table.content(tr);

                tr = Html.tag("tr");
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                        .content("Änderung, witterungskompensiert"));
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                        .content("&nbsp;"));
                // Compares the earlier month's raw heat value with the current value after the
                // degree-day adjustment.
                tr.content(Html.tag("td")
                        .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                        .content(formatComparison(previousConsumption.getHeatEnergyConsumption(), adjustResult.adjustedValue)));
                table.content(tr);

            }


        }

        // Water consumption is never weather-adjusted; only the absolute values and their
        // percentage change are shown.
        if (currentConsumption.getWarmWaterConsumption() != null &&
                previousConsumption.getWarmWaterConsumption() != null)
        {
            // We have full Warmwasserverbrauch information.
            tr = Html.tag("tr");
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                    .content("Warmwasserverbrauch"));
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                    .content(previousConsumption.getWarmWaterConsumption().format(FORMAT_0)));
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                    .content(currentConsumption.getWarmWaterConsumption().format(FORMAT_0)));
            table.content(tr);

            tr = Html.tag("tr");
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                    .content("Änderung, absolut"));
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                    .content("&nbsp;"));
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                    .content(formatComparison(previousConsumption.getWarmWaterConsumption(), currentConsumption.getWarmWaterConsumption())));
            table.content(tr);

        }

        if (currentConsumption.getColdWaterConsumption() != null &&
                previousConsumption.getColdWaterConsumption() != null)
        {
            // We have full Kaltwasserverbrauch information.
            tr = Html.tag("tr");
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                    .content("Kaltwasserverbrauch"));
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                    .content(previousConsumption.getColdWaterConsumption().format(FORMAT_0)));
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                    .content(currentConsumption.getColdWaterConsumption().format(FORMAT_0)));
            table.content(tr);

            tr = Html.tag("tr");
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE + HtmlMailStyles.STYLE_LEFT)
                    .content("Änderung, absolut"));
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                    .content("&nbsp;"));
            tr.content(Html.tag("td")
                    .style(HtmlMailStyles.STYLE_CELL_TOP_LINE)
                    .content(formatComparison(previousConsumption.getColdWaterConsumption(), currentConsumption.getColdWaterConsumption())));
            table.content(tr);
        }

        // Appended even when no kind of consumption matched, leaving a table with only its header
        // row.
        appendToMail(table);
    }

    /**
     * The automatic-mail notice is always written. The reply-to link appears only when a reply-to
     * address was given, and the email request only for printed letters.
     */
    private void generateFooter(boolean snailMail)
    {
        final StringBuilder sb = new StringBuilder();

        sb.append("Diese Mail wurde automatisch erzeugt. ");

        if (replyTo != null)
        {
            sb.append("Sie können die Absender-Adresse nicht für Nachrichten an Ihren Vermieter benutzen. ");
            // The address is used both as the mailto target and as the visible link text.
            Html link = Html.tag("a").attribute("href", "mailto:" + replyTo).content(replyTo);
            sb.append("Verwenden Sie dafür bitte die Email-Adresse ").append(link.build());
        }

        appendToMail(Html.tag("p").content(sb.toString()));

        if (snailMail)
        {
            String hint = "Leider ist uns keine Email-Adresse bekannt, unter der wir Sie erreichen können. ";
            hint += "Deshalb erhalten Sie die Information als ausgedruckte Email. ";
            hint += "Es würde Arbeit und Papier sparen, wenn wir Ihnen diese Information ebenfalls per Mail senden könnten. ";
            hint += "Deshalb wäre es nett, wenn Sie uns eine Mail schicken, damit wir Ihre Mail-Adresse verwenden können";
            appendToMail(Html.tag("p").content(hint));
        }
    }

    /**
     * Adds the small creator line at the end of every report; the version part is left out when no
     * version was given.
     */
    private void generateCreator()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("Erzeugt vom Mibakus Smartmeter Server");
        if (version != null)
        {
            sb.append(" Version ").append(version);
        }
        sb.append(" &#8212; www.meter-server.example");
        appendToMail(Html.tag("p").style(HtmlMailStyles.STYLE_CREATOR).content(sb.toString()));
    }

    /**
     * Percentage change from v1 to v2, rounded to whole percent with an explicit sign. Equal
     * values or a zero difference give "+0%", a zero base with a non-zero difference gives "-",
     * and any error in the unit arithmetic gives "Fehler: " plus the exception message.
     */
    static String formatComparison(PhysValue v1, PhysValue v2)
    {
        double change = 0.0;
        // Equal values skip the expression work entirely and fall through to "+0%".
        if (! v1.equals(v2))
        {
            try
            {
                PhysExpressionBuilder expressionBuilder = PhysExpression.builder()
                        .withVariable("v1", v1)
                        .withVariable("v2", v2);
                PhysValue delta = expressionBuilder.evaluate("v2 - v1");
                if (delta.getValue() != 0.0)
                {
                    // Checked only after a non-zero difference, so two zero values still give
                    // "+0%" rather than "-".
                    if (v1.getValue() == 0.0)
                    {
                        return "-";
                    }
                    // For v1 = 200 kWh and v2 = 150 kWh: (150 − 200) / 200 × 100 = −25, formatted
                    // as "-25%".
                    change = expressionBuilder.evaluate("(v2 - v1)/v1*100").getValue();
                }
            }
            catch (Exception ex)
            {
                // The error message goes into the report cell instead of being thrown, so one bad
                // comparison does not stop the rest of the mail.
                return "Fehler: " + ex.getMessage();
            }
        }
        return String.format("%+1.0f%%", change);

    }

    /**
     * Lays out sender and recipient address lines for a printed letter. Every line starts with the
     * same invisible indent, and null contract or house fields are replaced by placeholder text.
     */
    private void generateSnailMailAddressBlock()
    {
        // Five figure spaces in white text make a fixed-width indent that takes up space but is
        // not visible on white paper.
        final String numsp = FIGURE_SPACE.repeat(5);
        String margin = Html.tag("span").style("color: white").content(numsp).build();

        appendToMail(Html.tag("p").content("&nbsp;"));

        final String senderAddress = valueOrDefault(houseDescription.getSendersAddress(), "Absender - Straße 123 - PLZ Ort");
        final String senderFormatted = Html.tag("span")
                .style("font-size: 0.75em; border-bottom: thin solid")
                .content(senderAddress).build();
        appendToMail(Html.tag("p").content(margin + senderFormatted));

        String receiver = valueOrDefault(contractDescription.getForename(), "Vorname");
        receiver += " ";
        receiver += valueOrDefault(contractDescription.getName(), "Name");

        final String street1 = valueOrDefault(contractDescription.getStreet1(), "Straße 1234");
        // A missing second street line becomes a single figure space, so the paragraph keeps the
        // same number of lines.
        final String street2 = valueOrDefault(contractDescription.getStreet2(), FIGURE_SPACE);
        appendToMail(Html.tag("p").content(margin + receiver + BR + margin + street1 + BR  + margin + street2));

        String city = valueOrDefault(contractDescription.getZip(), "12345");
        city += " ";
        city += valueOrDefault(contractDescription.getCity(), "Musterstadt");
        appendToMail(Html.tag("p").content(margin + city));
        appendToMail(Html.tag("p").content(FIGURE_SPACE));

        // A short light-gray rule moved half an em down ends the address area.
        appendToMail(Html.tag("p").style("position: relative; top: +0.5em;" + HtmlMailStyles.STYLE_LIGHT_GRAY).content(HORIZONTAL_LINE.repeat(5)));

    }


    /**
     * The subject names the current consumption month in German, the contract's object name, and
     * the house address and city; the body is the HTML already rendered by build().
     */
    public void send(MailSession mailSession, String to, MailOptions mailOptions)
    {
        String subject = String.format("Verbrauchsinformation %s für %s in %s, %s",
                MONTH_FORMATTER.format(currentConsumption.getStart()),
                contractDescription.getObjectName(),
                houseDescription.getAddress(),
                houseDescription.getCity());

        mailSession.sendHtmlMail(to, subject, mailOptions, getHtmlMail());
    }
    /**
     * Returns the complete HTML as rendered by build(); calling it repeatedly gives the same text.
     */
    String getHtmlMail()
    {
        return mailBuilder.toString();
    }

    private String formatDate(TemporalAccessor temporal)
    {
        return DATE_FORMATTER.format(temporal);
    }

    private String formatMonth(TemporalAccessor temporal)
    {
        return MONTH_FORMATTER.format(temporal);
    }

    private String formatMonthName(TemporalAccessor temporal)
    {
        return MONTH_NAME_FORMATTER.format(temporal);
    }



    /**
     * Renders the element at once and appends its markup; later changes to that Html object do not
     * reach the mail.
     */
    private void appendToMail(Html html)
    {
        mailBuilder.append(html.build());
    }

    private String valueOrDefault(String value, String defaultValue)
    {
        return value != null ? value : defaultValue;
    }

    /**
     * Returns current minus previous in their physical units. If the subtraction throws, for
     * example because the units do not match, it logs the error and returns zero in the current
     * value's unit.
     */
    private PhysValue delta(PhysValue previous, PhysValue current)
    {
        try
        {
            return PhysExpression.builder()
                    .withVariable("current", current)
                    .withVariable("previous", previous)
                    .evaluate("current - previous");
        }
        catch (Exception ex)
        {
            logger.error("Error computing delta: {}", ex, ex);
            // The fallback keeps the unit so that later formatting and arithmetic on the result
            // still work.
            return new PhysValue(0.0, current.getUnit());
        }
    }
}
