package com.mimerel.hub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpServer;

/**
 * Test fixtures: files under the test user.home (surefire points it into target/), jars, and an
 * HTTP server on 127.0.0.1 that serves SERVED by path.
 */
public final class Fixtures {
    public static final File HOME = new File(System.getProperty("user.home"));
    public static final Map<String, byte[]> SERVED = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static File keystore;

    private Fixtures() {
    }

    public static File write(String path, String content) throws IOException {
        File file = new File(HOME, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A default Firefox profile, found through profiles.ini, whose prefs.js holds prefs. */
    public static void firefoxProfile(String prefs) throws IOException {
        write(".mozilla/firefox/profiles.ini", "[General]\nStartWithLastProfile=1\n\n"
                + "[Profile1]\nName=old\nIsRelative=1\nPath=old.profile\n\n"
                + "[Profile0]\nName=default\nIsRelative=1\nPath=ab12.default\nDefault=1\n");
        write(".mozilla/firefox/ab12.default/prefs.js", prefs);
    }

    /** @return the base URL of the server */
    public static synchronized String serve() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = SERVED.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves a JNLP at /name.jnlp whose codebase is the server's root, and its jars. */
    public static String serveJnlp(String name, Map<String, byte[]> jars) throws IOException {
        String base = serve();
        StringBuilder jnlp = new StringBuilder("<jnlp spec=\"1.0+\" codebase=\"" + base + "/\" href=\"" + name
                + ".jnlp\">\n<resources>\n");
        jars.forEach((jar, content) -> {
            jnlp.append("<jar href=\"").append(jar).append("\"/>\n");
            SERVED.put("/" + jar, content);
        });
        jnlp.append("</resources>\n<application-desc main-class=\"app.Main\"/>\n</jnlp>\n");
        SERVED.put("/" + name + ".jnlp", jnlp.toString().getBytes(StandardCharsets.UTF_8));
        return base + "/" + name + ".jnlp";
    }

    /** A jar with a manifest and one class entry, signed by "O=MimeRel SA" through the trust store when signed. */
    public static byte[] jar(boolean signed) throws Exception {
        return jar(signed ? "signer" : null);
    }

    /**
     * A jar with a manifest and one class entry, unsigned for a null alias, else signed by a certificate of
     * "O=MimeRel SA": "signer", which the trust store holds, or "selfmade", which it does not.
     */
    public static byte[] jar(String alias) throws Exception {
        File folder = new File(HOME.getParentFile(), "fixtures");
        folder.mkdirs();
        File jar = File.createTempFile("app", ".jar", folder);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("app/Main.class"));
            out.write(jar.getName().getBytes(StandardCharsets.UTF_8));
        }
        if (alias != null) {
            if (keystore == null) {
                keystore = new File(folder, "signer.p12");
                Files.deleteIfExists(keystore.toPath());
                for (String signer : new String[] {"signer", "selfmade"}) {
                    run("keytool", "-genkeypair", "-alias", signer, "-keyalg", "RSA", "-dname",
                            "CN=Hub Test, O=MimeRel SA, C=CH", "-validity", "2", "-storetype", "PKCS12");
                }
                // The keystore is also the trust store: its one trusted entry is the certificate of "signer"
                File certificate = new File(folder, "signer.cer");
                run("keytool", "-exportcert", "-alias", "signer", "-file", certificate.toString());
                run("keytool", "-importcert", "-noprompt", "-alias", "trusted", "-file", certificate.toString());
                System.setProperty("javax.net.ssl.trustStore", keystore.toString());
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            }
            run("jarsigner", jar.toString(), alias);
        }
        return Files.readAllBytes(jar.toPath());
    }

    private static void run(String tool, String... args) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/" + tool).toString(),
                "-keystore", keystore.toString(), "-storepass", "changeit");
        builder.command().addAll(Arrays.asList(args));
        builder.redirectErrorStream(true).redirectOutput(new File(keystore.getParentFile(), tool + ".log"));
        if (builder.start().waitFor() != 0) {
            throw new IllegalStateException(tool + " failed");
        }
    }
}
