package com.mimerel.hub;

import java.net.URL;

/**
 * The hosts that applications may be loaded from, listed in the local property whitelist.
 */
public final class UrlContext {

    private UrlContext() {
    }

    /**
     * @return true when the host of url is one of the comma separated hosts of the whitelist
     */
    public static boolean isWhiteListed(URL url) {
        String whitelist = Helper.getLocalProperties().getProperty("whitelist");
        if (whitelist == null) {
            return false;
        }
        for (String host : whitelist.split(",")) {
            if (host.trim().equalsIgnoreCase(url.getHost())) {
                return true;
            }
        }
        return false;
    }
}
