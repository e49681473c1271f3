package com.mimerel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteApplicationTest {
    private final ProxySelector original = ProxySelector.getDefault();
    private final RemoteApplication application = new RemoteApplication(new File("bootstrap.jar"));
    /**
     * Set by the launch callback, so a test can check the security error reported along with the
     * builder.
     */
    private String securityError;

    @BeforeClass
    public static void emptyRepository() throws IOException {
        File repository = new File(Fixtures.HOME, "mimerel/javacache");
        if (repository.exists()) {
            // Reverse order deletes every file before the folder that holds it.
            Files.walk(repository.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Before
    public void whiteList() throws IOException {
        Fixtures.write("mimerel/local.properties", "whitelist=127.0.0.1\nchildJreParameters=-Dfoo=bar  -Xss2m\n");
    }

    @After
    public void restore() {
        ProxySelector.setDefault(original);
    }

    /**
     * A selector that answers the same proxy for every URI, so a test decides which proxy
     * prepareApplication sees.
     */
    private static ProxySelector fixed(Proxy proxy) {
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        };
    }

    /**
     * Turns the callback API into a blocking call: success completes the future with the builder,
     * failure completes it exceptionally, and get waits up to two minutes; p1 and p2 are passed as
     * application parameters.
     */
    private ProcessBuilder launch(URL url, String mainClassOverride) throws Exception {
        CompletableFuture<ProcessBuilder> launched = new CompletableFuture<>();
        application.prepareApplication(url, (builder, error) -> {
            securityError = error;
            launched.complete(builder);
        }, launched::completeExceptionally, mainClassOverride, "p1", "p2");
        return launched.get(2, TimeUnit.MINUTES);
    }

    @Test
    public void preparesTheLaunchOfAnApplication() throws Exception {
        Map<String, byte[]> jars = new LinkedHashMap<>();
        jars.put("a7.jar", Fixtures.jar(false));
        jars.put("b7.jar", Fixtures.jar(false));
        URL url = new URL(Fixtures.serveJnlp("app7", jars));
        // the test server also answers as the HTTP proxy
        ProxySelector.setDefault(fixed(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", url.getPort()))));
        ProcessBuilder builder = launch(url, "app.Override");
        List<String> command = builder.command();
        // The proxy port equals the server port because the fixed selector points at the test
        // server.
        assertTrue(command.contains("-Dhttps.proxyPort=" + url.getPort()));
        // Expected tail: the child JVM options, the bootstrap class, the jars joined with ';' in
        // JNLP order, the main class override, then the parameters.
        assertEquals(Arrays.asList("-Dfoo=bar", "-Xss2m", "com.mimerel.desk.manager.Bootstrap", "a7.jar;b7.jar",
                "app.Override", "p1", "p2"), command.subList(command.size() - 7, command.size()));
        // The process starts in the jar cache folder, where the relative jar names in the command
        // resolve.
        assertEquals(new File(Fixtures.HOME, "mimerel/javacache/jars"), builder.directory());
        // Both jars are unsigned, so the builder still arrives, together with this error.
        assertEquals("mimerel.jar.not.signed", securityError);
    }

    @Test
    public void launchesStagedUpdatesAtTheNextLaunch() throws Exception {
        URL url = new URL(Fixtures.serveJnlp("app8", Collections.singletonMap("v1.jar", Fixtures.jar(false))));
        assertTrue(launch(url, null).command().contains("v1.jar"));
        // The same JNLP name now lists a new jar, so only an update can learn of v2.jar.
        Fixtures.serveJnlp("app8", Collections.singletonMap("v2.jar", Fixtures.jar(false)));
        // A stored JNLP that can no longer be staged does not stop the others
        Fixtures.write("mimerel/javacache/jnlp/http___elsewhere.test_x.jnlp", "<jnlp codebase=\"http://elsewhere.test/\">");
        // The filter selects only app8's JNLP, by its path.
        application.updateAll(u -> u.getPath().equals("/app8.jnlp"));
        // Nothing more is served: the next launch can only use what was staged
        Fixtures.SERVED.remove("/app8.jnlp");
        List<String> command = launch(url, null).command();
        // The last two entries are p1 and p2, so the two before them are the jar list and the main
        // class, showing v2.jar has replaced v1.jar.
        assertEquals(Arrays.asList("v2.jar", "app.Main"), command.subList(command.size() - 4, command.size() - 2));
    }

    @Test
    public void cleanupDeletesJarsThatNoJnlpNamesAndOldJnlps() throws Exception {
        String jnlp = "<jnlp codebase=\"http://127.0.0.1/\" href=\"%s.jnlp\"> <jar href=\"%<s.jar\"/>"
                + " <application-desc main-class=\"app.Main\"/> </jnlp>";
        File kept = Fixtures.write("mimerel/javacache/jars/kept.jar", "jar");
        File keptJnlp = Fixtures.write("mimerel/javacache/jnlp/http___127.0.0.1_kept.jnlp", String.format(jnlp, "kept"));
        File old = Fixtures.write("mimerel/javacache/jars/old.jar", "jar");
        File oldJnlp = Fixtures.write("mimerel/javacache/jnlp/http___127.0.0.1_old.jnlp", String.format(jnlp, "old"));
        // 91 days old, which the test expects cleanup to treat as expired, together with the jar
        // it names.
        assertTrue(oldJnlp.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(91)));
        File orphan = Fixtures.write("mimerel/javacache/jars/orphan.jar", "jar");
        // The .MD5 file beside the orphan jar is expected to go with it.
        File orphanMd5 = Fixtures.write("mimerel/javacache/jars/orphan.jar.MD5", "md5");
        application.cleanup();
        assertTrue(kept.exists() && keptJnlp.exists());
        // kept.jar stays because a recent JNLP names it; orphan.jar goes because no JNLP names it.
        assertFalse(old.exists() || oldJnlp.exists() || orphan.exists() || orphanMd5.exists());
    }

    @Test
    public void givesProxyFlagsAndTheDeviceDriverAddress() throws Exception {
        URL backend = new URL("https://backend.test:8443/app/start.jnlp");
        ProxySelector.setDefault(fixed(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("p.test", 3128))));
        // An HTTP proxy yields host and port flags for both schemes, plus nonProxyHosts for
        // localhost and 127.0.0.1.
        assertEquals(Arrays.asList("-Dhttp.proxyHost=p.test", "-Dhttp.proxyPort=3128", "-Dhttps.proxyHost=p.test",
                "-Dhttps.proxyPort=3128", "-Dhttp.nonProxyHosts=localhost|127.0.0.1",
                "-Dhttps.nonProxyHosts=localhost|127.0.0.1"), application.getProxyParametersFor(backend));
        ProxySelector.setDefault(fixed(Proxy.NO_PROXY));
        // With NO_PROXY, no flags are added at all.
        assertEquals(Collections.emptyList(), application.getProxyParametersFor(backend));
        // The driver address keeps the scheme, host and port and replaces the whole path.
        assertEquals("https://backend.test:8443/tnapplets/devicedrivers-agent/devicedrivers-agent.jnlp",
                RemoteApplication.getDeviceDriverUrl(backend).toString());
    }
}
