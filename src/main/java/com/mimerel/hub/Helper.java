/*
 * Static helpers that locate the user's files: local settings reread from user.home at every call,
 * the default Firefox profile found by parsing profiles.ini, a fixed Java deployment folder, and
 * child JVM options split out of the local settings. Folder creation and file deletion log a
 * warning on failure instead of throwing, so callers carry on. Because every path starts from
 * user.home or APPDATA, redirecting those redirects all of them.
 */
package com.mimerel.hub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local settings and the folders of the user's Firefox and Java profiles.
 */
public final class Helper {
    private static final Logger LOGGER = LoggerFactory.getLogger(Helper.class);

    private Helper() {
    }

    /**
     * Reads <user.home>/mimerel/local.properties at each call. A missing file gives empty
     * properties.
     */
    public static Properties getLocalProperties() {
        Properties properties = new Properties();
        // The path is relative to user.home, so tests that point user.home elsewhere get their own
        // settings file.
        File propertiesFile = new File(System.getProperty("user.home"), "mimerel/local.properties");
        if (propertiesFile.exists()) {
            try (FileInputStream inStream = new FileInputStream(propertiesFile)) {
                properties.load(inStream);
            } catch (IOException e) {
                LOGGER.warn("Unable to read " + propertiesFile, e);
            }
        }
        return properties;
    }

    /**
     * The default profile of profiles.ini (Default=1, else the first one) in the Firefox folder.
     *
     * @throws IOException if profiles.ini is unreadable or names no profile.
     */
    public static File ffProfile() throws IOException {
        // APPDATA is set on Windows; without it the Firefox folder is looked up under the home
        // folder's .mozilla directory.
        String appData = System.getenv("APPDATA");
        File ffFolder = appData != null ? new File(appData, "Mozilla/Firefox")
                : new File(System.getProperty("user.home"), ".mozilla/firefox");
        File profilesIni = new File(ffFolder, "profiles.ini");
        List<Map<String, String>> profiles = new ArrayList<>();
        Map<String, String> section = null;
        // Minimal INI parse: each [Profile...] header opens a new key/value map, while any other
        // header sets section to null so its keys are skipped.
        for (String line : Files.readAllLines(profilesIni.toPath())) {
            line = line.trim();
            if (line.startsWith("[")) {
                section = line.startsWith("[Profile") ? new HashMap<>() : null;
                if (section != null) {
                    profiles.add(section);
                }
            } else if (section != null && line.contains("=")) {
                int eq = line.indexOf('=');
                // Splits at the first '=' only, so a value that itself holds '=' stays whole.
                section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        // Example: with [Profile1] lacking Default listed before [Profile0] with Default=1,
        // Profile0 is chosen; if no profile has Default=1, the first listed one wins.
        Map<String, String> profile = profiles.stream().filter(p -> "1".equals(p.get("Default"))).findFirst()
                .orElse(profiles.isEmpty() ? null : profiles.get(0));
        if (profile == null || profile.get("Path") == null) {
            throw new IOException("No Firefox profile in " + profilesIni);
        }
        String path = profile.get("Path");
        // With IsRelative=1 the Path ab12.default becomes <ffFolder>/ab12.default; otherwise Path
        // is used as an absolute path.
        return "1".equals(profile.get("IsRelative")) ? new File(ffFolder, path) : new File(path);
    }

    /**
     * The folder that holds Sun/Java/Deployment/deployment.properties.
     */
    public static File javaProfile() {
        return new File(System.getProperty("user.home"), "AppData/LocalLow");
    }

    /**
     * The JVM options of the local property childJreParameters, split on blanks.
     */
    public static String[] getChildJreParameters() {
        String parameters = getLocalProperties().getProperty("childJreParameters", "").trim();
        // Example: "-Dfoo=bar  -Xss2m" gives two entries; an absent or blank property gives an
        // empty array, not an array holding one empty string.
        return parameters.isEmpty() ? new String[0] : parameters.split("\\s+");
    }

    public static void mkdirs(File folder) {
        // Creation is only tried when the folder is absent; a failed mkdirs is logged, not thrown.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            LOGGER.warn("Unable to create " + folder);
        }
    }

    public static void delete(File file) {
        try {
            // An absent file is not an error; any other I/O failure is logged and swallowed.
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            LOGGER.warn("Unable to delete " + file, e);
        }
    }
}
