/*
 * Holds one proxy setting, made of a mode, an HTTP host and port, a bypass list, a PAC URL and an
 * optional SOCKS host. The package's readers fill it field by field, and toProxy turns it into a
 * java.net.Proxy.
 */
package com.mimerel.desk.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.List;

public class ProxyConfig {

	/**
	 * Declaration order matters: FirefoxKitProxyReader uses the numeric network.proxy.type value
	 * as an index into these constants, so 5 gives SYSTEM and a value above 5 throws.
	 */
	public static enum ProxyType {
		DIRECT,//"Direct connection (no proxy)",
		MANUAL,//"Manual proxy configuration",
		AUTOCONFIG_URL,//"Automatic proxy configuration URL",
		UNK2,// placeholder for value 3
		AUTO,//Auto detect proxy settings for this network (WPAD)
		SYSTEM,//"Use system proxy settings"
	};

	public static final ProxyConfig DEFAULT = new ProxyConfig(ProxyType.AUTO, null);

	ProxyType type = ProxyType.SYSTEM;

	String host;
	int port;

	String[] noProxy = new String[] { "localhost", "127.0.0.1" };
	String autoConfigUrl;
	private String socks;

	public ProxyConfig(ProxyType type, String host, int port) {
		this.type = type;
		this.host = host;
		this.port = port;
	}

	public ProxyConfig() {
	}

	public ProxyConfig(ProxyType type, String host) {
		this.type = type;
		this.host = host;
	}

	public ProxyConfig(ProxyType type, String host, String socks) {
		this.type = type;
		this.host = host;
		this.socks = socks;
	}

	@Override
	public String toString() {
		return type + "/" + host + " / " + port + " / (" + noProxy.length + ")" + Arrays.toString(noProxy) + "/" + autoConfigUrl;
	}

	public ProxyType getType() {
		return type;
	}

	public void setType(ProxyType type) {
		this.type = type;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getAutoConfigURL() {
		return autoConfigUrl;
	}

	public void setAutoConfigURL(String autoConfigUrl) {
		this.autoConfigUrl = autoConfigUrl;
	}

	public void setOverrides(List<String> noProxy) {
		this.noProxy = noProxy.toArray(new String[noProxy.size()]);
	}

	/**
	 * Checks run in this order: DIRECT gives no proxy even if a host is set; a SOCKS host takes
	 * priority over the HTTP host and reuses port; with neither host set, no proxy is used.
	 */
	public Proxy toProxy() {
		if (this.type == ProxyType.DIRECT) {
			return Proxy.NO_PROXY;
		}
		if (socks != null) {
			return new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(socks,port));
		}
		if (this.host != null) {
			return new Proxy(Proxy.Type.HTTP,new InetSocketAddress(host,port));
		}
		return Proxy.NO_PROXY;
	}

}
