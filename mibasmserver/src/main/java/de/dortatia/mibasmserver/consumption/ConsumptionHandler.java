/*
 * Runs the monthly consumption cycle for the contracts of the current house.
 * computeConsumptionIfRequired fetches meter readings for the first day of this month and of last
 * month, picks the contracts whose result file for last month is still missing, and hands them on.
 * For those contracts the GradTagsZahl is derived once from the outdoor temperature device's
 * history. Each contract's consumption is then computed, saved as JSON in the consumption
 * subdirectory of the data directory, and mailed together with earlier months read back from that
 * directory. The file naming in buildMcFilename is the shared state: a saved file marks a contract
 * as done, and while it is missing the next call tries again.
 */
package de.dortatia.mibasmserver.consumption;

import de.dortatia.mibasminterface.ContractDescription;
import de.dortatia.mibasminterface.HouseDescription;
import de.dortatia.mibasmserver.Options;
import de.dortatia.mibasmserver.devices.Device;
import de.dortatia.mibasmserver.devices.DeviceManager;
import de.dortatia.mibasmserver.devices.MeterSample;
import de.dortatia.mibasmserver.mail.MailOptions;
import de.dortatia.mibasmserver.mail.MailSession;
import de.dortatia.mibasmserver.meters.MeterReadings;
import de.dortatia.mibasmserver.util.GradTagsZahl;
import de.dortatia.mibasmserver.util.TimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;

/**
 * Consumption handler.
 *
 * <p>Class handling consumption and according monitoring.
 */
public class ConsumptionHandler {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    private final DeviceManager deviceManager;
    private final MailSession mailSession;
    private final Supplier<HouseDescription> houseDescriptionSupplier;
    /**
     * Directory holding one JSON file per contract and period; both the done-check and the mail
     * history read from it.
     */
    private final File consumptionDirectory;
    private final Options options;
    private final String version;
    /**
     * Date part of file names: year and month normally, so one file per contract and month; in
     * ACTION_AFTER_START test mode the day is added, so runs on different days of one month get
     * separate files.
     */
    private final DateTimeFormatter mcFormatter;

    /**
     * Constructor.
     *
     * @param deviceManager             for accessing devices
     * @param mailSession               for sending emails
     * @param houseDescriptionSupplier  supply the current house description
     * @param options                   meter mailer options
     * @param currentVersion            current version of the software
     */
    public ConsumptionHandler(DeviceManager deviceManager,
        MailSession mailSession,
        Supplier<HouseDescription> houseDescriptionSupplier,
        Options options,
        String currentVersion) {
        logger.debug("Initializing consumption handler");
        this.deviceManager = deviceManager;
        this.mailSession = mailSession;
        this.houseDescriptionSupplier = houseDescriptionSupplier;
        this.consumptionDirectory = new File(options.getDataDirectory(), "consumption");
        // mkdir creates only this last level, so the data directory itself must already exist for
        // later file writes to succeed; an existing consumption directory is left as it is.
        consumptionDirectory.mkdir();
        this.options = options;
        this.version = currentVersion;
        if (options.isInTestMode(Options.OperationMode.ACTION_AFTER_START)) {
            mcFormatter = DateTimeFormatter.ofPattern("yyyy'-'MM'-'dd");
        } else {
            mcFormatter = DateTimeFormatter.ofPattern("yyyy'-'MM");
        }
    }

    /**
     * Computes consumption from the given meter readings getter if it is required.
     *
     * <p>Consumption needs to be computed for all contracts for which it doesn't exist yet for last month.
     *
     * @param meterReadingsGetter getter accepting a date pointing to a date in the month for which to get the meter
     *                             readings
     */
    public void computeConsumptionIfRequired(Function<LocalDate, MeterReadings> meterReadingsGetter) {

        final var houseDescription = houseDescriptionSupplier.get();
        if (houseDescription == null) {
            logger.debug("No house description available");
            return;
        }

        // check whether month change might have occurred and if so get meter readings at the beginning of the month
        final LocalDate today = LocalDate.now();
        // Steps back to day 1 of the current month: on day 17, getDayOfMonth() - 1 is 16, and 17
        // minus 16 days is day 1; on day 1 nothing is subtracted.
        final LocalDate startOfMonth = today.minusDays(today.getDayOfMonth() - 1);

        // A null result means no readings exist yet for the start of this month, and the run ends
        // without touching any file.
        final MeterReadings meterReadings = meterReadingsGetter.apply(startOfMonth);
        if (meterReadings == null) {
            logger.debug("No meter readings found for start of current month {}", startOfMonth);
            return;
        }

        // minusMonths keeps day 1 and rolls over years, so the start of January yields the start
        // of December of the year before.
        final LocalDate startOfLastMonth = startOfMonth.minusMonths(1);
        final MeterReadings previousMeterReadings = meterReadingsGetter.apply(startOfLastMonth);
        if (previousMeterReadings == null) {
            logger.debug("No meter readings found for start of previous month {}", startOfLastMonth);
            return;
        }

        logger.debug("Computing consumption");
        logger.debug("Previous meter readings from {}", previousMeterReadings);
        logger.debug("Current meter readings from {}", meterReadings);

        // now it might be time to compute consumption for last month
        // check if consumption has already been computed
        List<ContractDescription> contractsWithoutConsumption = new ArrayList<>();

        for (ContractDescription contractDescription : houseDescription.getContractDescriptions()) {
            // Offset 0 gives the file name for last month; if that file exists the contract is
            // skipped, so a contract is computed and mailed again only while its file is missing.
            File mcFile = buildMcFile(contractDescription.getId(), startOfLastMonth, 0);
            if (!mcFile.exists()) {
                contractsWithoutConsumption.add(contractDescription);
            }
        }

        if (contractsWithoutConsumption.isEmpty()) {
            logger.debug("No contracts require computation of consumption for last month");
            return;
        }

        computeAndHandleConsumptions(houseDescription, contractsWithoutConsumption, previousMeterReadings,
            meterReadings);
    }

    private void computeAndHandleConsumptions(HouseDescription houseDescription,
        List<ContractDescription> contractsWithoutConsumption,
        MeterReadings previousMeterReadings,
        MeterReadings meterReadings) {

        // compute GradTagsZahl if possible
        double gradTagsZahl = Double.NaN;

        // Computed once for all contracts of this run; it stays NaN when no outdoor temperature
        // device is configured, when the device is missing or has no history, or when any
        // exception is thrown, and NaN is then passed on as the gtz of each result.
        try {
            if (options.getOutdoorTemperature() != null) {
                gradTagsZahl = computeGradTagsZahl(options.getOutdoorTemperature(),
                    previousMeterReadings.getLocalDate(),
                    meterReadings.getLocalDate());
                logger.debug("GradTagsZahl computed: {}", gradTagsZahl);
            }
        } catch (Exception e) {
            logger.debug("Exception computing GradTagsZahl: {}", e, e);
        }

        for (ContractDescription contractDescription : contractsWithoutConsumption) {
            computeAndHandleConsumption(houseDescription, contractDescription, gradTagsZahl,
                previousMeterReadings, meterReadings);
        }
    }

    private void computeAndHandleConsumption(HouseDescription houseDescription, ContractDescription contractDescription,
        double gradTagsZahl, MeterReadings previousMeterReadings, MeterReadings meterReadings) {

        logger.debug("Start evaluating consumption for object {}", contractDescription.getObjectName());

        // Any exception, including the RuntimeException that save throws on an I/O error, is
        // caught and logged here, so one failing contract doesn't stop the loop for the others; a
        // failed save also means no mail is sent, and the missing file lets the next call retry.
        try {
            MonthlyConsumption mc =
                ConsumptionComputation.builder()
                    .withContractDescription(contractDescription)
                    .withPreviousMeterReadings(previousMeterReadings)
                    .withCurrentMeterReadings(meterReadings)
                    .build()
                    .compute(gradTagsZahl);

            // compute returns null when the contract starts after the previous readings' date, or
            // when its end date plus one day lies before the current readings' date; nothing is
            // saved then, so the contract is checked again on every later call.
            if (mc != null) {
                logger.debug("Evaluated consumption for object {}: heat={}, warmWater={}, coldWater={}",
                    contractDescription.getObjectName(),
                    mc.getHeatEnergyConsumption(),
                    mc.getWarmWaterConsumption(),
                    mc.getColdWaterConsumption());

                // Save
                save(mc);

                // Send mail
                sendMailForMonthlyConsumption(houseDescription, contractDescription, mc, meterReadings,
                    previousMeterReadings);
            } else {
                logger.debug("Couldn't evaluate consumption for object {}", contractDescription.getObjectName());
            }

        } catch (Exception e) {
            logger.error("Exception thrown while computing consumption: {}", e, e);
        }
    }

    private void sendMailForMonthlyConsumption(HouseDescription houseDescription,
        ContractDescription contractDescription,
        MonthlyConsumption monthlyConsumption, MeterReadings currentMeterReadings,
        MeterReadings previousMeterReadings) {
        // The new consumption goes first, followed by older months in order of increasing offset,
        // so the list runs from newest to oldest with at most 18 entries.
        List<MonthlyConsumption> consumptions = new ArrayList<>();
        consumptions.add(monthlyConsumption);

        // Try to read up to 17 monthly consumptions before
        for (int i = 1; i < 18; i++) {
            // tryRead yields null for a missing or unreadable file, and the loop stops at the
            // first such gap, so months before a gap never appear even if their files exist.
            MonthlyConsumption mc = tryRead(monthlyConsumption.getContractId(), monthlyConsumption.getStart(), i);
            if (mc != null) {
                consumptions.add(mc);
            } else {
                break;
            }
        }

        final ConsumptionMail.Builder mailBuilder = ConsumptionMail.builder(houseDescription, contractDescription)
            .withCurrentReadings(currentMeterReadings)
            .withPreviousReadings(previousMeterReadings)
            .withConsumptions(consumptions)
            .withReplyTo(options.getReplyTo())
            .withVersion(version);

        // The contract's own address wins; without it the reply-to address is used, and in
        // MAIL_TO_ADMIN test mode both are replaced by the admin address.
        String to = contractDescription.getEmail();
        if (to == null) {
            to = options.getReplyTo();
        }

        if (options.isInTestMode(Options.OperationMode.MAIL_TO_ADMIN)) {
            to = options.getAdminMailAddress();
        }

        mailBuilder.build().send(mailSession, to, new MailOptions(options));
        logger.info("Sent consumption mail for object {} to {}", contractDescription.getObjectName(), to);
    }

    private double computeGradTagsZahl(String deviceName, LocalDate startDate, LocalDate endDate) {

        Device device = deviceManager.getDevice(deviceName);
        if (device == null) {
            logger.debug("No device fond to compute GradTagsZahl");
            return Double.NaN;
        }
        if (!device.hasHistory()) {
            logger.debug("Device {} doesn't support history for GradTagsZahl", device.getId());
            return Double.NaN;
        }

        // Both dates become midnight instants in the configured zone, so the requested history
        // spans whole local days from the previous reading's date to the current one's.
        final Instant startInstant = startDate.atStartOfDay(options.getZoneId()).toInstant();
        final Instant endInstant = endDate.atStartOfDay(options.getZoneId()).toInstant();
        final List<MeterSample> samples = device.getHistory(startInstant, endInstant);

        return computeGradTagsZahl(logger, options.getZoneId(), samples, startInstant, endInstant);
    }

    /**
     * Turns raw temperature samples into one mean sample per local day via TimeUtil and hands
     * those daily means to GradTagsZahl for the given zone; an empty list only logs a warning and
     * still goes through the same steps.
     */
    static double computeGradTagsZahl(Logger logger, ZoneId zoneId, List<MeterSample> samples, Instant startInstant,
        Instant endInstant) {
        if (samples.isEmpty()) {
            logger.warn("No temperature samples for GradTagsZahl found between {} and {}", startInstant, endInstant);
        } else {
            logger.debug("Temperature samples for GradTagsZahl: {}, first at {}, last at {}", samples.size(),
                samples.get(0).getTimestamp(), samples.get(samples.size() - 1).getTimestamp());
        }

        final List<MeterSample> dayMeans = TimeUtil.splitByLocalDays(samples, MeterSample::getTimestamp)
            .stream()
            .map(TimeUtil::localDayMean)
            .collect(Collectors.toList());

        return new GradTagsZahl(zoneId).compute(dayMeans);
    }

    /**
     * Save monthly consumption to file.
     *
     * @param mc the monthly consumption object to save
     */
    void save(MonthlyConsumption mc) {

        // The name comes from the consumption's own start date at offset 0, and FileOutputStream
        // replaces any file of that name; an IOException is rethrown unchecked for the caller's
        // catch.
        final File file = buildMcFile(mc.getContractId(), mc.getStart(), 0);
        try (OutputStream outputStream = new FileOutputStream(file)) {
            mc.save(outputStream);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    MonthlyConsumption tryRead(String contractId, LocalDate month, int monthOffset) {

        // A missing file (FileNotFoundException is an IOException) and unparseable JSON both end
        // as null rather than as an exception.
        final File file = buildMcFile(contractId, month, monthOffset);
        try (InputStream inputStream = new FileInputStream(file)) {
            return MonthlyConsumption.parse(inputStream);

        } catch (IOException | JacksonException e) {
            return null;
        }
    }

    private File buildMcFile(String contractId, LocalDate month, int monthOffset) {
        return new File(consumptionDirectory, buildMcFilename(contractId, month, monthOffset));
    }

    private String buildMcFilename(String contractId, LocalDate start, int monthOffset) {
        // In ACTION_AFTER_START test mode, offsets above 0 find the name by listing the directory
        // instead of by date arithmetic; offset 0 still uses the date.
        if (options.isInTestMode(Options.OperationMode.ACTION_AFTER_START) && monthOffset > 0) {
            return searchMcFilename(contractId, monthOffset);
        }

        // Example in normal mode: contract id c7, a start date in May and offset 2 give March, so
        // the name is YYYY-03-c7.json with that year; offset 0 names the file for the start month
        // itself.
        final LocalDate filedate = start.minusMonths(monthOffset);
        return mcFormatter.format(filedate) + "-" + contractId + ".json";
    }

    /**
     * Matches files by the "-<id>.json" suffix and sorts names in descending order, which puts the
     * newest first given the date prefix. The newest is the one just saved, so offset 1 picks the
     * second newest and each larger offset one older. Without such a file "none" is returned;
     * tryRead cannot open it and returns null.
     */
    private String searchMcFilename(String fileId, int monthOffset) {
        final String[] fileNames = consumptionDirectory.list((dir, name) -> name.contains("-" + fileId + ".json"));
        String result = "none";

        // File.list returns null when the directory can't be read, which leaves the result at
        // none.
        if (fileNames != null) {

            // Sort by date from latest to oldest
            Arrays.sort(fileNames, Comparator.reverseOrder());

            if (fileNames.length > monthOffset) {
                result = fileNames[monthOffset];
            }
        }
        return result;
    }
}
