/*
 * Tests how ProxyDetector.installProxy sets the default ProxySelector: from the proxy entry of
 * local.properties (manual with a bypass host, direct, or a PAC URL), and from the Firefox profile
 * when that entry is absent or unusable. It also tests how ProxyConfig turns each type into a
 * java.net.Proxy. After each test the original selector is restored and local.properties is
 * emptied, so no setting leaks into the next test.
 */
package com.mimerel.desk.proxy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.junit.After;
import org.junit.Test;

import com.mimerel.hub.Fixtures;

public class ProxyDetectorTest {
    /**
     * Captured when the test instance is created, before any install, so restore can put it back.
     */
    private final ProxySelector original = ProxySelector.getDefault();

    @After
    public void restore() throws IOException {
        ProxySelector.setDefault(original);
        Fixtures.write("mimerel/local.properties", "");
    }

    static Proxy http(String host, int port) {
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, port));
    }

    private static Proxy chosenFor(String uri) {
        return ProxySelector.getDefault().select(URI.create(uri)).get(0);
    }

    @Test
    public void installsTheProxyOfTheLocalSettings() throws Exception {
        // The entry reads TYPE:host:port with an optional /bypass suffix; here skip.test must be
        // reached directly.
        Fixtures.write("mimerel/local.properties", "proxy=MANUAL:p.test:3128/skip.test");
        ProxyDetector.installProxy();
        assertEquals(http("p.test", 3128), chosenFor("http://other.test/app"));
        assertEquals(Proxy.Type.DIRECT, chosenFor("http://skip.test/app").type());

        Fixtures.write("mimerel/local.properties", "proxy=MANUAL:p.test:3128");
        ProxyDetector.installProxy();
        // Without a bypass list, even the loopback address goes through the proxy.
        assertEquals(http("p.test", 3128), chosenFor("http://127.0.0.1/app"));
        assertEquals(http("p.test", 3128), chosenFor("http://other.test/app"));

        Fixtures.write("mimerel/local.properties", "proxy=DIRECT:x:0");
        ProxyDetector.installProxy();
        assertEquals(Proxy.Type.DIRECT, chosenFor("http://other.test/app").type());

        File pac = Fixtures.write("proxy.pac", "function FindProxyForURL(url, host) { return \"PROXY pac.test:8080\"; }");
        // For AUTOCONFIG_URL the text after the slash is the PAC file URL, and that script then
        // chooses pac.test:8080.
        Fixtures.write("mimerel/local.properties", "proxy=AUTOCONFIG_URL:x:0/" + pac.toURI());
        ProxyDetector.installProxy();
        assertEquals(http("pac.test", 8080), chosenFor("http://other.test/app"));
    }

    @Test
    public void installsTheProxyOfTheFirefoxProfileWithoutUsableLocalSettings() throws Exception {
        Fixtures.firefoxProfile("# Mozilla User Preferences\nuser_pref(\"network.proxy.http\", \"ff.test\");\n"
                + "user_pref(\"network.proxy.http_port\", 8081);\nuser_pref(\"network.proxy.type\", 1);\n");
        ProxyDetector.installProxy();
        assertEquals(http("ff.test", 8081), chosenFor("http://other.test/app"));

        // Resetting the selector first proves that the next install itself picked the Firefox
        // proxy, since MANUAL:onlyhost has no port.
        ProxySelector.setDefault(original);
        Fixtures.write("mimerel/local.properties", "proxy=MANUAL:onlyhost");
        ProxyDetector.installProxy();
        assertEquals(http("ff.test", 8081), chosenFor("http://other.test/app"));
    }

    @Test
    public void turnsAProxySettingIntoAProxy() {
        assertEquals(Proxy.NO_PROXY, new ProxyConfig(ProxyConfig.ProxyType.DIRECT, "p.test", 3128).toProxy());
        // With a second host given, toProxy is expected to build a SOCKS proxy on that host, using
        // the port set on the next line, 1080.
        ProxyConfig socks = new ProxyConfig(ProxyConfig.ProxyType.MANUAL, "p.test", "s.test");
        socks.setPort(1080);
        assertEquals(new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("s.test", 1080)), socks.toProxy());
        assertEquals(http("p.test", 3128), new ProxyConfig(ProxyConfig.ProxyType.MANUAL, "p.test", 3128).toProxy());
        // SYSTEM converts to NO_PROXY, just as DIRECT does.
        assertEquals(Proxy.NO_PROXY, new ProxyConfig(ProxyConfig.ProxyType.SYSTEM, null).toProxy());
    }
}
