/*
 * Tests that ApplicationRepository loads a JNLP from the local test server, records no security
 * error for a jar signed by the trusted key and reports one for an unsigned jar and for a jar
 * signed by a key the trust store lacks. It also checks that the stored JNLP is reused once the
 * server stops serving it, and that hosts outside the whitelist are refused.
 */
package com.mimerel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationRepositoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsApplicationsAndRecordsTheirSecurityError() throws Exception {
        Fixtures.write("mimerel/local.properties", "whitelist=localhost, 127.0.0.1");
        ApplicationRepository repository = new ApplicationRepository(folder.getRoot());
        URL signed = new URL(Fixtures.serveJnlp("signed", Collections.singletonMap("signed.jar", Fixtures.jar(true))));
        ApplicationRepository.Jnlp jnlp = repository.loadApplication(signed, ApplicationRepository.DUMMY_FEEDBACK);
        assertNull(jnlp.getSecurityError());
        // The class path points into the repository's jar folder, under the jar's href name.
        assertEquals(Collections.singletonList(new File(repository.getJarFolder(), "signed.jar")), jnlp.classPath());
        assertEquals("app.Main", jnlp.getMainClass());
        // With the JNLP no longer served, the second load can only come from the copy stored in
        // the repository.
        Fixtures.SERVED.remove("/signed.jnlp");
        assertEquals("the JNLP already in the repository", jnlp.classPath(),
                repository.loadApplication(signed, ApplicationRepository.DUMMY_FEEDBACK).classPath());

        URL unsigned = new URL(Fixtures.serveJnlp("unsigned", Collections.singletonMap("unsigned.jar", Fixtures.jar(false))));
        assertEquals("mimerel.jar.not.signed",
                repository.loadApplication(unsigned, ApplicationRepository.DUMMY_FEEDBACK).getSecurityError());

        // This jar is signed, but by the key the trust store does not hold, so the signer is
        // rejected.
        URL selfMade = new URL(Fixtures.serveJnlp("selfmade", Collections.singletonMap("selfmade.jar", Fixtures.jar("selfmade"))));
        assertEquals("mimerel.bad.signer",
                repository.loadApplication(selfMade, ApplicationRepository.DUMMY_FEEDBACK).getSecurityError());

        // Narrowing the whitelist makes the same, already stored URL fail, so the whitelist is
        // checked even for a stored application.
        Fixtures.write("mimerel/local.properties", "whitelist=localhost");
        try {
            repository.loadApplication(signed, ApplicationRepository.DUMMY_FEEDBACK);
            fail("127.0.0.1 is not white-listed");
        } catch (IllegalStateException e) {
            // The message holds the server's base URL followed by a slash.
            assertEquals("Unauthorized URL: " + Fixtures.serve() + "/", e.getMessage());
        }
    }
}
