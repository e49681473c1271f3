package com.mimerel.desk.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PACFunctionsImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(PACFunctionsImpl.class);

    /**
     * Evaluate if domain is in the proxy domain list. Should be completed with parent domain in real configuration not
     * just ".domain".
     *
     * @param host   host to check
     * @param domain domain to check
     * @return true if host matches domain
     */
    public boolean dnsDomainIs(String host, String domain) {
        return (domain != null && domain.charAt(0) != '.') ? shExpMatch(host, domain)
                : shExpMatch(host, "*" + domain);
    }

    /**
     * Check if a URL matches a glob-style pattern.
     *
     * @param url     URL to test
     * @param pattern glob-style pattern
     * @return true if url matches pattern
     */
    public boolean shExpMatch(String url, String pattern) {

        // StringTokenizer drops empty tokens, so "**" acts like "*", and a pattern of only '*' has
        // no parts and matches any url.
        StringTokenizer st = new StringTokenizer(pattern, "*");
        int pos = 0;

        while (st.hasMoreTokens()) {
            String part = st.nextToken();
            // The last part of a pattern without a trailing '*' is looked up at its last place.
            int idx = (!st.hasMoreTokens() && !pattern.endsWith("*")) ? url.lastIndexOf(part) : url.indexOf(part, pos);

            if (idx < pos) {
                return false;
            }

            // only the first part is anchored at the start, unless the pattern begins with '*'
            if (pos == 0 && idx != 0 && !pattern.startsWith("*")) {
                return false;
            }

            pos = idx + part.length();
        }

        // Without a trailing '*', the last part must reach the end of the url.
        return (pos >= url.length() || pattern.endsWith("*"));
    }

    /**
     * Return the IP address of the host.
     *
     * @return the IP of the host or 127.0.0.1 if unable to get any IP
     */
    public String myIpAddress() {
        // Runs with this class's own permissions, so script code calling it does not need network
        // permissions.
        return AccessController.doPrivileged(

                new PrivilegedAction<String>() {

                    public String run() {
                        return myIpAddressImpl();
                    }

                });
    }

    private String myIpAddressImpl() {

        try {
            InetAddress addr = InetAddress.getLocalHost();
            return addr.getHostAddress();
        } catch (IOException ex) {
            LOGGER.warn("Cannot get address", ex);
            // This loopback fallback is returned whenever the local host cannot be resolved.
            return "127.0.0.1";
        }

    }

    /**
     * Return the IP address enclosed in a string for a host
     * Return empty string is cannot be resolved
     *
     * @param host the host to resolve
     * @return the IP address or empty string
     */
    public String dnsResolve(String host) {
        return AccessController.doPrivileged(

                new PrivilegedAction<String>() {

                    public String run() {
                        return dnsResolveImpl(host);
                    }

                });
    }

    /**
     * Return the IP address enclosed in a string for a host
     * Return empty string is cannot be resolved
     *
     * @param host the host to resolve
     * @return the IP address or empty string
     */
    private String dnsResolveImpl(String host) {
        String ip = "";
        try {
            ip = InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException ex) {
            LOGGER.warn("Unable to resolve dns name", ex);
        }

        // Empty string on failure; isResolvable relies on this exact value.
        return ip;
    }

    /**
     * Return true if the input hostname does not contain any domain
     *
     * @param host tested host
     * @return true if host does not contain domain
     */
    public boolean isPlainHostName(String host) {
        return !host.contains(".");
    }

    public boolean localHostOrDomainIs(String host, String url) {
        return host.equals(url) || shExpMatch(url, host + ".*");
    }

    public boolean isResolvable(String host) {
        return (!"".equals(dnsResolve(host)));
    }

    public int dnsDomainLevels(String host) {
        int l = 0;
        for (int i = 0; i < host.length(); i++) {
            if (host.charAt(i) == '.') {
                l++;
            }
        }

        return l;
    }
}
