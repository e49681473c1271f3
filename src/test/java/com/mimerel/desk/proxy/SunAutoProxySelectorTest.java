/*
 * Tests the PAC-script selector: reading a script through a file URL and evaluating it per URI,
 * parsing PAC answers into ordered proxy lists, failing on a script that cannot be read, and the
 * matching rules of the PAC helper functions.
 */
package com.mimerel.desk.proxy;

import static com.mimerel.desk.proxy.ProxyDetectorTest.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.mimerel.hub.Fixtures;

public class SunAutoProxySelectorTest {

    @Test
    public void choosesProxiesFromAPacScript() throws Exception {
        File pac = Fixtures.write("select.pac", "function FindProxyForURL(url, host) {\n"
                + "  if (isPlainHostName(host)) return \"DIRECT\";\n  return \"PROXY p:8080\";\n}\n");
        SunAutoProxySelector selector = new SunAutoProxySelector();
        selector.init(pac.toURI().toString());
        assertEquals(Collections.singletonList(http("p", 8080)), selector.select(URI.create("http://www.test/")));
        assertEquals(Arrays.asList(http("p", 8080), Proxy.NO_PROXY),
                Arrays.asList(selector.extractAutoProxySetting("PROXY p:8080; DIRECT")));
        // A null answer still yields one NO_PROXY entry, never an empty list.
        assertEquals(Collections.singletonList(Proxy.NO_PROXY), Arrays.asList(selector.extractAutoProxySetting(null)));
    }

    @Test(expected = ProxyConfigException.class)
    public void failsOnAPacUrlThatCannotBeRead() throws Exception {
        // The missing file makes the read fail inside init, and the failure surfaces as
        // ProxyConfigException.
        new SunAutoProxySelector().init(new File(Fixtures.HOME, "missing.pac").toURI().toString());
    }

    @Test
    public void pacFunctionsFollowTheirRules() {
        PACFunctionsImpl functions = new PACFunctionsImpl();
        assertTrue(functions.shExpMatch("mail.company.com", "*.com"));
        assertTrue(functions.shExpMatch("www.mimerel.test", "www.*"));
        assertFalse(functions.shExpMatch("ftp.mimerel.test", "www.*"));
        // A pattern must match the whole string: abc does not match abcabc, and a*a needs at least
        // two characters.
        assertFalse(functions.shExpMatch("abcabc", "abc"));
        assertFalse(functions.shExpMatch("a", "a*a"));
        // dnsDomainIs only checks the suffix, so a host that repeats the domain still matches.
        assertTrue(functions.dnsDomainIs("a.b.example.com.example.com", ".example.com"));
        assertFalse(functions.dnsDomainIs("www.example.org", ".example.com"));
        assertTrue(functions.isPlainHostName("intranet"));
        assertFalse(functions.isPlainHostName("intranet.test"));
        assertEquals(2, functions.dnsDomainLevels("www.mimerel.test"));
    }
}
