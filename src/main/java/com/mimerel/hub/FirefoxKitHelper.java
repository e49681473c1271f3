/*
 * Reads Firefox proxy preferences from the profile's prefs.js into one shared static ProxyConfig,
 * and picks a java.net.Proxy for each host. reloadFFConfiguration parses the file line by line
 * through handlePref, while forceConfig installs a ready-made config. Both clear noProxyCache,
 * which remembers the ignore-list decision per host in MANUAL mode. getFFProxy returns null until
 * one of them has run.
 */
package com.mimerel.hub;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;

public class FirefoxKitHelper {

    public static class ProxyConfig {
        /**
         * Stays SYSTEM when prefs.js has no network.proxy.type line.
         */
        FFProxyType type = FFProxyType.SYSTEM;
        String host;
        int port;
        String[] noProxy = {"localhost", "127.0.0.1"};
        String autoconfig;

        public String toString() {
            return type + "/" + host + " / " + port + " / (" + noProxy.length + ")" + Arrays.toString(noProxy);
        }
    }

    public static final Map<String, Boolean> noProxyCache = new ConcurrentHashMap<>();

    // MANUAL: if not in noProxy, return proxyConfig based Proxy
    // SYSTEM: return the system configuration
    public enum FFProxyType {
        DIRECT,
        MANUAL,
        AUTOCONFIG_URL,
        UNK2,
        AUTO,
        SYSTEM
    }


    /**
     * Group 1 is the quoted key and group 2 the raw value up to the first closing parenthesis,
     * e.g. user_pref("network.proxy.http_port", 3128); gives network.proxy.http_port and 3128.
     */
    private static final Pattern PREFS_JS_USER_PREF = Pattern
            .compile(".*user_pref\\(\"([^\"]*)\", ([^)]*)\\).*");


    private static ProxyConfig proxyConfig;

    static private ProxyConfig readProfile(File prefs) throws IOException {
        ProxyConfig proxyConfig = new ProxyConfig();
        List<String> prefsFile = Files.readAllLines(prefs.toPath());
        for (String pref : prefsFile) {
            handlePref(proxyConfig, pref);
        }

        return proxyConfig;
    }

    public static void forceConfig(ProxyConfig config) {
        proxyConfig = config;
        // Cached decisions belong to the previous ignore list, so they must be dropped.
        noProxyCache.clear();
    }

    public static void handlePref(ProxyConfig proxyConfig, String pref) {
        Matcher matcher = PREFS_JS_USER_PREF.matcher(pref);
        if (!matcher.matches()) {
            return;
        }
        // Lower-casing the key makes matching case-insensitive; stripping quotes turns a string
        // value "proxy.local" into proxy.local.
        String key = matcher.group(1).toLowerCase(), value = matcher.group(2).replace("\"", "");
        switch (key) {
            case "network.proxy.http":
                proxyConfig.host = value;
                break;
            case "network.proxy.http_port":
                proxyConfig.port = Integer.parseInt(value);
                break;
            case "network.proxy.no_proxies_on":
                // Runs of commas and spaces separate entries: "localhost, .example.org" gives
                // [localhost, .example.org].
                proxyConfig.noProxy = value.split("[, ]+");
                break;
            case "network.proxy.type":
                // The number indexes the enum by ordinal, so 1 gives MANUAL and 5 gives SYSTEM;
                // the constant order must stay as declared.
                proxyConfig.type = FFProxyType.values()[Integer.parseInt(value)];
                break;
            case "network.proxy.autoconfig_url":
                LoggerFactory.getLogger(FirefoxKitHelper.class).warn("Not handled: autoconfig_url");
                proxyConfig.autoconfig = value;
                break;
        }
    }

    public static void reloadFFConfiguration() throws IOException {
        proxyConfig = readProfile(new File(Helper.ffProfile(), "prefs.js"));
        noProxyCache.clear();
    }

    public static String ffConfigToString() {
        if (proxyConfig == null) {
            return "";
        }
        return proxyConfig.toString();
    }



    private static boolean isInIgnoreList(String host, String[] ignoreList) {
        for (String ignore : ignoreList) {
            if (ignore.isEmpty()) {
                continue;
            }
            String testIgnore;
            if (ignore.charAt(0) == '.') {
                testIgnore = ignore.substring(1);
            } else {
                testIgnore = ignore;
            }
            if (host.equals(testIgnore) || host.endsWith("." + testIgnore)) {
                return true;
            }
        }
        return false;
    }

    public static ProxyConfig getFFProxyConfig() {
        return proxyConfig;
    }

    public static Proxy getFFProxy(String host) {
        if (proxyConfig == null) {
            return null;
        }
        switch (proxyConfig.type) {
            case DIRECT:
                return Proxy.NO_PROXY;
            case MANUAL: {
                // Cache the ignore-list result per host
                Boolean noProxy = noProxyCache.get(host);
                if (noProxy == null) {
                    noProxy = isInIgnoreList(host, proxyConfig.noProxy);
                    noProxyCache.put(host, noProxy);
                }
                if (noProxy) {
                    return Proxy.NO_PROXY;
                }
                // The host name is left unresolved, so the lookup happens when the connection is
                // made.
                return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyConfig.host, proxyConfig.port));

            }
            default:
                // SYSTEM, AUTO, AUTOCONFIG_URL and UNK2 all give null, leaving the choice to the
                // caller.
                return null;
        }
    }

}
