package com.mimerel.desk.proxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A proxy selector driven by a PAC script.
 */
public abstract class AbstractAutoProxyHandler extends ProxySelector {

    private static final Pattern PAC_ENTRY = Pattern.compile("(PROXY|SOCKS)\\s+([^\\s:]+):(\\d+)");

    /** The PAC script: the JavaScript engine evaluates it, the fallback parser reads its text. */
    protected String autoProxyScript;

    /**
     * Reads the PAC script.
     *
     * @param url URL to the proxy PAC file
     */
    public void init(String url) throws ProxyConfigException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
            autoProxyScript = reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException | UncheckedIOException e) {
            throw new ProxyConfigException("Unable to read PAC script " + url, e);
        }
    }

    /**
     * Turns a PAC answer such as "PROXY p:8080; SOCKS s:1080; DIRECT" into proxies, in order.
     *
     * @return the proxies, {Proxy.NO_PROXY} when the answer holds none
     */
    protected Proxy[] extractAutoProxySetting(String setting) {
        List<Proxy> proxies = new ArrayList<>();
        if (setting != null) {
            for (String entry : setting.split(";")) {
                entry = entry.trim();
                Matcher matcher = PAC_ENTRY.matcher(entry);
                if ("DIRECT".equals(entry)) {
                    proxies.add(Proxy.NO_PROXY);
                } else if (matcher.matches()) {
                    Proxy.Type type = "PROXY".equals(matcher.group(1)) ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
                    proxies.add(new Proxy(type, InetSocketAddress.createUnresolved(matcher.group(2),
                            Integer.parseInt(matcher.group(3)))));
                }
            }
        }
        if (proxies.isEmpty()) {
            proxies.add(Proxy.NO_PROXY);
        }
        return proxies.toArray(new Proxy[0]);
    }
}
