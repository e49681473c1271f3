package com.mimerel.desk.proxy;

import com.mimerel.hub.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Firefox proxy configuration loader
* 
*/
public class FirefoxKitProxyReader {
	 /**

     * Capture groups: 1(key) 2(value).

     */

    private final static Pattern PREFS_JS_USER_PREF = Pattern

            .compile(".*user_pref\\(\"([^\"]*)\", ([^)]*)\\).*");

    /** Read a user pref profile. */

    private ProxyConfig readProfile(File prefs) throws IOException {

    	ProxyConfig proxyConfig = new ProxyConfig();

        List<String> prefsFile = Files.readAllLines(prefs.toPath());

        for (String pref : prefsFile) {

            handlePref(proxyConfig, pref);

        }

        return proxyConfig;

    }



    /** Handle one user pref line. */

    public void handlePref(ProxyConfig proxyConfig, String pref) {



        // extract user_pref("key", value);

        Matcher matcher = PREFS_JS_USER_PREF.matcher(pref);

        // Lines that are not a user_pref call, such as blank lines and comments, are skipped and
        // leave the config unchanged.
        if (!matcher.matches()) {

            return;

        }
        // Keys are lowercased, so the case labels below must be written in lower case.
        String key = matcher.group(1).toLowerCase();

        // Quotes are stripped, so user_pref("network.proxy.http", "p.local"); gives value p.local.
        String value = matcher.group(2).replace("\"", "");



        switch (key) {

			case "network.proxy.http":
				proxyConfig.host = value;
				break;
			case "network.proxy.http_port":
				// A non-numeric value throws NumberFormatException out of readProfile;
				// installProxy catches it and falls back.
				proxyConfig.port = Integer.parseInt(value);
				break;
			case "network.proxy.no_proxies_on":
				proxyConfig.noProxy = value.split("[, ]+");
				break;
			case "network.proxy.type":
				// The value is used as an ordinal, so it depends on the declaration order of
				// ProxyType; values outside 0..5 throw ArrayIndexOutOfBoundsException.
				proxyConfig.setType(ProxyConfig.ProxyType.values()[Integer.parseInt(value)]);
				break;

			case "network.proxy.autoconfig_url":
				proxyConfig.autoConfigUrl = value;
				break;

		}

    }

    /**

     * Load the proxy settings of the default Firefox profile.

     *

     * @throws IOException

     *                         if prefs.js does not exist or is unreadable.

     */

    public ProxyConfig loadFFConfiguration() throws IOException {

        return readProfile(

                new File(Helper.ffProfile(), "prefs.js"));

    }

}
