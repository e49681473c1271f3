/*
 * Sets the JVM-wide default ProxySelector from the first source that yields a config: the proxy
 * local property, then the default Firefox profile's prefs.js, then system settings. installProxy
 * drives this. configureProxyFromProperties returns null when the property is absent or malformed,
 * so the next source is tried. The chosen config's type picks one of four selectors: a library
 * system search, a PAC-script selector, no proxy, or a fixed proxy with a bypass list.
 */
package com.mimerel.desk.proxy;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.direct.NoProxySelector;
import com.github.markusbernhardt.proxy.selector.fixed.FixedProxySelector;
import com.github.markusbernhardt.proxy.selector.whitelist.ProxyBypassListSelector;
import com.mimerel.hub.Helper;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProxyDetector {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProxyDetector.class);

	public static final String PROP_PROXY = "proxy";

	private ProxyDetector() {

	}

	private static ProxyConfig configureProxyFromProperties() {
		String proxyStr = Helper.getLocalProperties().getProperty(PROP_PROXY);
		if (proxyStr == null || proxyStr.trim().isEmpty()) {
			return null;
		}
		String[] split = proxyStr.split("[:/]+", 4);
		if(split.length < 3) {
			proxyHelp();
			return null;
		}
		try {
			ProxyConfig proxyConfig = new ProxyConfig();
			proxyConfig.type = ProxyConfig.ProxyType.valueOf(split[0]);
			proxyConfig.host = split[1];
			proxyConfig.port = Integer.parseInt(split[2]);
			// The fourth part is stored both as the bypass list and as the PAC URL, because which
			// one is used depends on the type.
			if (split.length > 3) {
				proxyConfig.noProxy = split[3].split(",");
				proxyConfig.autoConfigUrl = split[3];
			} else {
				proxyConfig.noProxy = new String[0];
			}
			return proxyConfig;
		} catch (RuntimeException e) {
			LOGGER.info("Failed to read proxy:" + proxyStr, e);
			proxyHelp();
			return null;
		}

	}

	private static void proxyHelp() {
		LOGGER.info("Proxy configuration format: proxy=[DIRECT|AUTO|SYSTEM|AUTOCONFIG_URL|MANUAL]:<hostname>:<port>/<comma separated excluded hostnames or autoconfig url>"
				+ "\nExample:proxy=MANUAL:myproxy:80/127.0.0.1,localhost ");
	}

	public static void installProxy() throws ProxyConfigException {
		ProxyConfig proxyConfig = configureProxyFromProperties();
		LOGGER.info("Properties proxy config: " + proxyConfig);
		if (proxyConfig == null) {
			try {
				proxyConfig = new FirefoxKitProxyReader().loadFFConfiguration();
				LOGGER.info("Firefox proxy config: " + proxyConfig);
			} catch (RuntimeException | IOException e) {
				LOGGER.info("Unable to read firefox config", e);
			}
		}
		// Reached when the property is unset or invalid and Firefox could not be read.
		if (proxyConfig == null) {
			proxyConfig = new ProxyConfig(ProxyConfig.ProxyType.SYSTEM, null);
		}
		switch (proxyConfig.getType()) {
			case AUTO:
			case SYSTEM:
				LOGGER.info("Using system proxy");
				ProxySelector.setDefault(proxySelector());
				break;
			case AUTOCONFIG_URL:
				LOGGER.info("Using Autoconfig proxy: " + proxyConfig.autoConfigUrl);
				SunAutoProxySelector handler = new SunAutoProxySelector();
				handler.init(proxyConfig.autoConfigUrl);
				ProxySelector.setDefault(handler);
				break;
			case DIRECT:
				LOGGER.info("Using direct proxy: " + proxyConfig);
				ProxySelector.setDefault(NoProxySelector.getInstance());
				break;
			case MANUAL:

				LOGGER.info("Using fixed proxy: " + proxyConfig);
				// An empty entry would match every host: with none left, no host is bypassed.
				String noProxy = Arrays.stream(proxyConfig.noProxy).filter(host -> !host.isEmpty()).collect(
						Collectors.joining(","));
				ProxySelector fixed = new FixedProxySelector(proxyConfig.host, proxyConfig.port);
				ProxySelector.setDefault(noProxy.isEmpty() ? fixed : new ProxyBypassListSelector(noProxy, fixed));
				break;
			default:
				LOGGER.info("Unhandled proxy (using system proxy): " + proxyConfig);
				ProxySelector.setDefault(proxySelector());
				break;
		}
	}

	private static ProxySelector proxySelector() {
		// Uses the library's default search and falls back to no proxy when it finds nothing.
		ProxySelector proxySelector = ProxySearch.getDefaultProxySearch().getProxySelector();
		if (proxySelector == null) {
			proxySelector = NoProxySelector.getInstance();
		}
		return proxySelector;
	}

}
