/*
 * Keeps a single HouseDescription as housedescription.json in the data directory taken from
 * Options at construction. The two methods report failure differently: saving overwrites the file
 * and turns an I/O failure into a RuntimeException, while reading reports every problem as null
 * plus a log entry.
 */
package de.dortatia.mibasmserver.util;

import de.dortatia.mibasminterface.HouseDescription;
import de.dortatia.mibasmserver.Options;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.core.JacksonException;

/**
 * Store and retrieve house descriptions.
 */
public class Storage {

    final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass().getCanonicalName());

    private final File directory;

    public Storage(Options options) throws ConfigurationException {
        this.directory = options.getDataDirectory();
    }

    public void saveHouseDescription(HouseDescription houseDescription) {
        File file = buildHouseDescriptionFile();
        // Opening the FileOutputStream truncates any existing file first, so an exception during
        // the save can leave an incomplete file that a later read fails to parse and returns as
        // null.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            houseDescription.save(outputStream);
        } catch (IOException e) {
            logger.error("Error saving house description", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the file is missing, unreadable, fails with an IOException or can't be
     * parsed, so callers must handle null.
     */
    public HouseDescription readHouseDescription() {
        File file = buildHouseDescriptionFile();
        if (file.exists() && file.canRead()) {
            try (InputStream inputStream = new FileInputStream(file)) {
                return HouseDescription.parse(inputStream);
            } catch (IOException | JacksonException e) {
                logger.error("Error reading house description", e);
                return null;
            }
        } else {
            logger.warn("House description file not found or not readable");
            return null;
        }
    }

    /**
     * Both methods resolve the same fixed file name, so each data directory holds one house
     * description.
     */
    private File buildHouseDescriptionFile() {
        return new File(this.directory, "housedescription.json");
    }

}
