package de.dortatia.mibasmserver;

import de.dortatia.mibasmserver.util.PasswordEncryptor;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MibaSmServerStarter {

    public static final String LOG_DIR_PROPERTY = "logDir";
    /**
     * Matches a line holding only the dataDirectory key and value, as YAML or as a quoted JSON
     * member with trailing comma. Spaces after the value are not part of it.
     */
    private static final Pattern DATA_DIR_PATTERN = Pattern.compile("\\s*\"?dataDirectory\"?:\\s*\"?([^\"]*[^\"\\s])\"?\\s*,?\\s*");

    public static void main(String[] args) {
        CommandLine commandLine = new CommandLine(args);

        // Scanned from the raw file so the log directory property is set before any logger exists;
        // an explicit -DlogDir wins.
        File dataDirectory = getDataDirectory(commandLine.getConfigFile());
        if (System.getProperty(LOG_DIR_PROPERTY) == null) {
            // The slash is resolved under the parent, e.g. /srv/miba gives /srv/miba/log.
            System.setProperty(LOG_DIR_PROPERTY, new File(dataDirectory, "/log").getPath());
        }

        PasswordEncryptor passwordEncryptor = PasswordEncryptor.create(dataDirectory);

        if (commandLine.isPasswordEncryptionMode()) {
            encryptPassword(passwordEncryptor);
        } else {
            runServer(commandLine.getConfigFile(), passwordEncryptor);
        }
    }

    private static void runServer(File configFile, PasswordEncryptor passwordEncryptor) {
        try {
            MibaSmServer mibaSmServer = new MibaSmServer(configFile, passwordEncryptor);
            mibaSmServer.setup();
            mibaSmServer.prepare();
            mibaSmServer.run();
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void encryptPassword(PasswordEncryptor passwordEncryptor) {
        Console console = System.console();
        // Console is null when input or output is redirected, so this mode needs an interactive
        // terminal.
        if (console == null) {
            System.err.println("No console available!");
            System.exit(1);
        }

        char[] password1 = console.readPassword("Enter password: ");
        char[] password2 = console.readPassword("Repeat password: ");
        if (!Arrays.equals(password1, password2)) {
            System.err.println("Passwords don't match!");
            System.exit(1);
        }

        String encrypted = passwordEncryptor.encrypt(String.valueOf(password1));
        System.out.println("Encrypted password: \"" + encrypted + "\"");
    }

    /**
     * The first matching line wins, in any section. Without a match the default data directory of
     * Options is used. A read error exits with status 1, so null is never returned.
     */
    private static File getDataDirectory(File configFile) {
        try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = DATA_DIR_PATTERN.matcher(line);
                if (matcher.matches()) {
                    return new File(matcher.group(1));
                }
            }
            return new File(Options.DEFAULT_DATA_DIRECTORY);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }
        return null;
    }
}
