/*
 * Applies a proxy configuration to the Java deployment properties file in the Java profile folder.
 * The file is loaded, the proxy keys for the configured type are set or removed, and the file is
 * rewritten only when some value actually changed. The two helpers skip any key that has a
 * matching ".locked" entry and report whether they changed the map; the caller ORs those reports
 * into one dirty flag.
 */
package com.mimerel.hub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JavaDeploymentHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(JavaDeploymentHelper.class);

    private JavaDeploymentHelper() {
    }

    /**
     * A null config returns before any file access. A missing or unreadable file makes the
     * FileInputStream throw, so the IOException reaches the caller and nothing is written.
     */
    public static void updateJavaDeployment(FirefoxKitHelper.ProxyConfig config) throws IOException {
        if (config == null) {
            return; // noting to do for null config
        }
        Properties deploymentProps = new Properties();
        File deploymentFile = new File(Helper.javaProfile(), "Sun/Java/Deployment/deployment.properties");
        try (FileInputStream inStream = new FileInputStream(deploymentFile)) {
            deploymentProps.load(inStream);
        }
        // The plain |= operator, not a short-circuit form, means every update below still runs
        // after an earlier one has already set dirty.
        boolean dirty = false;
        switch (config.type) {
            case AUTO:
                dirty |= updateValue(deploymentProps, "deployment.proxy.type", "3");
                dirty |= removeValue(deploymentProps, "deployment.proxy.auto.config.url");
                break;
            case DIRECT:
                dirty |= updateValue(deploymentProps, "deployment.proxy.type", "0");
                break;
            case SYSTEM:
                dirty |= updateValue(deploymentProps, "deployment.proxy.type", "3");
                break;
            case MANUAL:
                dirty |= updateValue(deploymentProps, "deployment.proxy.type", "1");
                dirty |= updateValue(deploymentProps, "deployment.proxy.same", "true");
                dirty |= updateValue(deploymentProps, "deployment.proxy.http.host", config.host);
                dirty |= updateValue(deploymentProps, "deployment.proxy.http.port", Integer.toString(config.port));
                dirty |= updateValue(deploymentProps, "deployment.proxy.https.host", config.host);
                dirty |= updateValue(deploymentProps, "deployment.proxy.https.port", Integer.toString(config.port));
                dirty |= updateValue(deploymentProps, "deployment.proxy.bypass.local", "true");
                // The reduce leaves a trailing comma: {"a", "b"} becomes "a,b,", and an empty
                // array becomes "".
                dirty |= updateValue(deploymentProps, "deployment.proxy.bypass.list",
                        Arrays.stream(config.noProxy).reduce("", (orig, part) -> orig + part + ","));
                break;
            case AUTOCONFIG_URL:
                dirty |= updateValue(deploymentProps, "deployment.proxy.type", "2");
                dirty |= updateValue(deploymentProps, "deployment.proxy.auto.config.url", config.autoconfig);
                break;
            default:
                LOGGER.warn("Unhandled case: " + config.type);
        }
        // Skipping the store when nothing changed leaves the file untouched, so its comments and
        // its date header are not rewritten.
        if (dirty) {
            LOGGER.info("Updating java deployment properties " + deploymentFile + " with " + config);
            try (OutputStream outStream = new FileOutputStream(deploymentFile)) {
                deploymentProps.store(outStream, "Updated by MimeRel using Firefox configuration");
            }
        }
    }

    /**
     * Returns true only when the key existed and was removed. A locked key or an absent key yields
     * false.
     */
    private static boolean removeValue(Properties deploymentProps, String key) {
        if (deploymentProps.containsKey(key + ".locked")) {
            return false; // unwritable
        } else {
            Object orig = deploymentProps.remove(key);
            return orig != null;
        }
    }

    private static boolean updateValue(Properties deploymentProps, String key, String value) {
        if (deploymentProps.containsKey(key + ".locked")) {
            return false; // unwritable
        } else {
            Object orig = deploymentProps.setProperty(key, value);
            // setProperty returns the previous value, so the result is true for a new key or a
            // different value. Writing "1" over an existing "1" yields false.
            return orig == null || !orig.equals(value);
        }
    }

}
