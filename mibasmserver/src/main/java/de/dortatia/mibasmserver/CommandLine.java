/*
 * Turns the program arguments into a config file and a flag for password encryption mode, and
 * supplies the version string that the server logs and reports. Only three forms are accepted: one
 * argument, or two arguments with "-p" before or after the file. Any other form prints usage and
 * ends the JVM with status 1.
 */
package de.dortatia.mibasmserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CommandLine {
    private final File configFile;
    private final boolean passwordEncryptionMode;

    /**
     * With two arguments, "-p" may be on either side of the path. Three arguments, or two without
     * "-p", reach usage(), which calls System.exit, so the constructor never returns with
     * configFile null.
     */
    CommandLine(String[] args) {
        if (args.length == 1) {
            configFile = new File(args[0]);
            passwordEncryptionMode = false;
        } else if (args.length == 2 && args[0].equals("-p")) {
            configFile = new File(args[1]);
            passwordEncryptionMode = true;
        } else if (args.length == 2 && args[1].equals("-p")) {
            configFile = new File(args[0]);
            passwordEncryptionMode = true;
        } else {
            passwordEncryptionMode = false;
            configFile = null;
            usage();
        }
    }

    public File getConfigFile() {
        return configFile;
    }

    public boolean isPasswordEncryptionMode() {
        return passwordEncryptionMode;
    }

    /**
     * The version is looked up in order: the jar manifest's implementation version, then the first
     * <version> element in pom.xml in the working directory, then a label holding the current
     * timestamp.
     */
    static String getCurrentVersion() {
        String version = MibaSmServer.class.getPackage().getImplementationVersion();
        try {
            if (version == null) {
                String pom = Files.readString(Path.of("pom.xml"));
                Pattern pattern = Pattern.compile("<version>(.+)</version>");
                Matcher matcher = pattern.matcher(pom);
                // find() stops at the first match in file order, so only the first <version>
                // element in pom.xml is used.
                if (matcher.find()) {
                    version = matcher.group(1);
                }
            }
        } catch (IOException ignored) {
        }

        if (version == null) {
            version = "Entwicklerversion vom " + LocalDateTime.now();
        }
        return version;
    }

    private static void usage() {
        System.out.println("mibasmserver   Mibakus smart meter server");
        System.out.println();
        System.out.println("Version " + getCurrentVersion());
        System.out.println();
        System.out.println("Usage:");
        System.out.println("   mibasmserver <config-file>      Start server");
        System.out.println("   mibasmserver -p <config-file>   Password encryption mode");
        System.out.println();
        System.exit(1);
    }
}
