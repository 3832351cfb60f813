/*
 * Takes a snapshot of every meter in the house description by reading each meter's device through
 * the DeviceManager. Each day's snapshot is kept as a JSON file in a meters folder under the data
 * directory. readMeters reads and saves a snapshot, save and tryRead write and load a day's file,
 * and hasMeterReadings checks whether one exists. In the test mode checked by tryRead, loading
 * ignores the requested date and takes the second newest file instead.
 */
package de.dortatia.mibasmserver.meters;

import de.dortatia.mibasminterface.HouseDescription;
import de.dortatia.mibasminterface.MeterDescription;
import de.dortatia.mibasmserver.Options;
import de.dortatia.mibasmserver.devices.Device;
import de.dortatia.mibasmserver.devices.DeviceManager;
import de.dortatia.mibasmserver.devices.MeterSample;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;

public class MetersHandler {

    private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    private final DeviceManager deviceManager;

    private final Supplier<HouseDescription> houseDescriptionSupplier;

    private final File meterDirectory;

    private final Options options;

    /**
     * A zero-padded year-month-day prefix makes the file names sort chronologically as plain
     * strings.
     */
    private final DateTimeFormatter mrFormatter;

    public MetersHandler(DeviceManager deviceManager, Supplier<HouseDescription> houseDescriptionSupplier,
            Options options) {
        logger.debug("Initializing meter handler");
        this.deviceManager = deviceManager;
        this.houseDescriptionSupplier = houseDescriptionSupplier;
        // The mkdir result is ignored; if the folder is missing, later saves fail and save
        // rethrows the error unchecked.
        meterDirectory = new File(options.getDataDirectory(), "meters");
        meterDirectory.mkdir();
        this.options = options;
        mrFormatter = DateTimeFormatter.ofPattern("yyyy'-'MM'-'dd");
    }

    /**
     * Meters without a device or without a current value are logged and left out, so the result
     * may hold fewer entries than the description lists. Without a house description, nothing is
     * saved and an empty result is returned.
     */
    public MeterReadings readMeters(LocalDate localDate) {
        MeterReadings result = new MeterReadings(localDate);
        HouseDescription houseDescription = houseDescriptionSupplier.get();
        if (houseDescription != null) {
            Set<Map.Entry<String, MeterDescription>> entries = houseDescription.getMeterDescriptions().entrySet();
            logger.debug("Reading values of {} meters", entries.size());
            for (Map.Entry<String, MeterDescription> entry: entries) {
                MeterDescription meterDescription = entry.getValue();
                Device device = deviceManager.getDevice(meterDescription.getHardwareId());
                if (device != null) {
                    Optional<MeterSample> value = device.getValue();
                    value.ifPresent((meterSample) -> {
                        // Keyed by the house description's meter key, not by the hardware id used
                        // to find the device.
                        result.put(entry.getKey(), meterSample);
                        logger.debug("Successfully read meter {}, hardware id {}: {}", meterDescription.getName(),
                                meterDescription.getHardwareId(), meterSample.getValue());
                    });
                    if (value.isEmpty()) {
                        logger.warn("No meter value found for meter {}, hardware id {}", meterDescription.getName(),
                                meterDescription.getHardwareId());
                    }
                } else {
                    logger.warn("No device found for meter {}, hardware id {}", meterDescription.getName(),
                            meterDescription.getHardwareId());
                }
            }
            // Saving overwrites any earlier file for the same date, even when no meter could be
            // read.
            save(result);
        } else {
            logger.warn("No house description set!");
        }
        return result;
    }

    public void save(MeterReadings meterReadings) {
        File meterReadingsFile = buildMrFile(meterReadings.getLocalDate());
        try (OutputStream os = new FileOutputStream(meterReadingsFile)) {
            meterReadings.save(os);
        } catch (IOException ex) {
            // Write failures propagate unchecked out of readMeters to its caller.
            throw new RuntimeException(ex);
        }
    }

    public MeterReadings tryRead(LocalDate localDate) {
        File meterReadingsFile;
        if (options.isInTestMode(Options.OperationMode.ACTION_AFTER_START)) {
            // In test mode, read the previous meter reading file
            meterReadingsFile = searchPreviousMrFile();
        } else {
            meterReadingsFile = buildMrFile(localDate);
        }
        try (InputStream is = new FileInputStream(meterReadingsFile)) {
            return MeterReadings.parse(is);
        } catch (IOException | JacksonException ex) {
            // Null on a missing, unreadable or unparsable file, so callers must check for null.
            return null;
        }
    }

    /**
     * Checks only that the file exists; the file may still fail to parse, and tryRead then returns
     * null.
     */
    public boolean hasMeterReadings(LocalDate localDate) {
        File meterReadingsFile = buildMrFile(localDate);
        return meterReadingsFile.exists();
    }

    private File buildMrFile(LocalDate localDate) {
        return new File(meterDirectory, mrFormatter.format(localDate) + "-meter-readings.json");
    }

    /**
     * The newest file sits at index 0, so index 1 is the one before it; with files for three days,
     * the middle day is chosen. With fewer than two files, or if listing fails, the name "none" is
     * used, and tryRead returns null unless such a file exists.
     */
    private File searchPreviousMrFile() {
        // Matches any name that contains the suffix, not only names ending with it.
        String[] fileNames = meterDirectory.list((dir, name) -> name.contains("-meter-readings.json"));
        String result = "none";
        if (fileNames != null) {
            // ISO dates in the names sort chronologically, so newest comes first
            Arrays.sort(fileNames, Comparator.reverseOrder());
            if (fileNames.length > 1) {
                // Return second latest file
                result = fileNames[1];
            }
        }
        return new File(meterDirectory, result);
    }
}
