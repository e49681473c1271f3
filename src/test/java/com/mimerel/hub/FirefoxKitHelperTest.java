/*
 * Tests FirefoxKitHelper's reading of the Firefox proxy preferences and JavaDeploymentHelper's
 * copying of a manual proxy into deployment.properties. The first test loads a fake profile, then
 * swaps in hand-built configurations through forceConfig. The second writes the properties file
 * under the test user.home and checks that updating again with an unchanged configuration leaves
 * the file untouched.
 */
package com.mimerel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Properties;

import org.junit.Test;

public class FirefoxKitHelperTest {

    /**
     * Builds a configuration for p.test:3128 of the given type; noProxy holds the hosts or domain
     * suffixes that bypass the proxy.
     */
    private static FirefoxKitHelper.ProxyConfig config(FirefoxKitHelper.FFProxyType type, String... noProxy) {
        FirefoxKitHelper.ProxyConfig config = new FirefoxKitHelper.ProxyConfig();
        config.type = type;
        config.host = "p.test";
        config.port = 3128;
        config.noProxy = noProxy;
        return config;
    }

    @Test
    public void answersTheProxyPerHostFromTheFirefoxConfiguration() throws Exception {
        Fixtures.firefoxProfile("user_pref(\"network.proxy.http\", \"ff.test\");\n"
                + "user_pref(\"network.proxy.http_port\", 8081);\n"
                + "user_pref(\"network.proxy.no_proxies_on\", \"localhost, .intra.test\");\n"
                + "user_pref(\"network.proxy.type\", 1);\n");
        FirefoxKitHelper.reloadFFConfiguration();
        // Firefox proxy type 1 reads as MANUAL, shown as type/host / port.
        assertTrue(FirefoxKitHelper.ffConfigToString().startsWith("MANUAL/ff.test / 8081"));
        assertEquals(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("ff.test", 8081)),
                FirefoxKitHelper.getFFProxy("www.example.test"));
        // a.intra.test ends in .intra.test, which no_proxies_on lists, so it is reached directly.
        assertEquals(Proxy.NO_PROXY, FirefoxKitHelper.getFFProxy("a.intra.test"));

        FirefoxKitHelper.forceConfig(config(FirefoxKitHelper.FFProxyType.MANUAL));
        assertEquals(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("p.test", 3128)),
                FirefoxKitHelper.getFFProxy("a.intra.test"));
        FirefoxKitHelper.forceConfig(config(FirefoxKitHelper.FFProxyType.DIRECT));
        assertEquals(Proxy.NO_PROXY, FirefoxKitHelper.getFFProxy("www.example.test"));
        FirefoxKitHelper.forceConfig(config(FirefoxKitHelper.FFProxyType.AUTOCONFIG_URL));
        // For a PAC configuration getFFProxy returns null rather than a proxy.
        assertNull(FirefoxKitHelper.getFFProxy("www.example.test"));
    }

    @Test
    public void mirrorsAManualProxyIntoJavaDeploymentProperties() throws Exception {
        // The existing keys, one of them locked, must survive the update.
        File file = Fixtures.write("AppData/LocalLow/Sun/Java/Deployment/deployment.properties",
                "deployment.proxy.bypass.local=false\ndeployment.proxy.bypass.local.locked\n");
        FirefoxKitHelper.ProxyConfig config = config(FirefoxKitHelper.FFProxyType.MANUAL, "localhost", ".intra.test");
        JavaDeploymentHelper.updateJavaDeployment(config);
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        assertEquals("1", properties.getProperty("deployment.proxy.type"));
        assertEquals("p.test", properties.getProperty("deployment.proxy.https.host"));
        assertEquals("3128", properties.getProperty("deployment.proxy.http.port"));
        // Bypass entries are joined with commas, including a trailing one.
        assertEquals("localhost,.intra.test,", properties.getProperty("deployment.proxy.bypass.list"));
        // The value that was already in the file, false, is kept.
        assertEquals("false", properties.getProperty("deployment.proxy.bypass.local"));

        // The old timestamp lets the next assertion catch any rewrite: a second update with the
        // same configuration must not touch the file.
        assertTrue(file.setLastModified(1_000_000_000_000L));
        JavaDeploymentHelper.updateJavaDeployment(config);
        assertEquals(1_000_000_000_000L, file.lastModified());
    }
}
