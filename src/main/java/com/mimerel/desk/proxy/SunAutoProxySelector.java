package com.mimerel.desk.proxy;

import java.io.IOException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.LoggerFactory;

public class SunAutoProxySelector extends AbstractAutoProxyHandler {

    private ScriptEngineManager manager = null;
    private ScriptEngine engine = null;
    private final PACFunctionsImpl functionsImpl;

    public SunAutoProxySelector() {
        this.functionsImpl = new PACFunctionsImpl();
    }

    public SunAutoProxySelector(PACFunctionsImpl paramPACFunctions) {
        this.functionsImpl = paramPACFunctions;
    }

    /**
     * Initialize proxy handler and JavaScript engine.
     *
     * @param url URL to the proxy PAC file
     */
    @Override
    public final void init(String url) throws ProxyConfigException {
        super.init(url);
        initEngine();
    }

    private void initEngine() {
        // With a null class loader, only script engines bundled with the platform are found.
        manager = new ScriptEngineManager(null);
        // This may be null if no JavaScript engine is available. In that case every select uses
        // the fallback parser.
        engine = manager.getEngineByName("js");
    }

    /**
     * Handle proxy selector invocations
     *
     * @param uri The URI that a connection is required to
     * @return List of proxies.
     */
    @Override
    public List<Proxy> select(URI uri) {
        // A null result covers no engine, a non-Invocable engine, and script failure. In each case
        // the text-based fallback is used.
        Proxy[] proxies = jsGetProxyConfig(uri);
        if (proxies == null) {
            proxies = fallbackGetProxyConfig(uri);
        }
        return Arrays.asList(proxies);
    }

    /**
     * Handle proxy selector failures
     *
     * @param uri The URI that a connection is required to
     * @param sa  Socket address of the proxy server
     * @param ioe The error
     */
    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }

    private synchronized Proxy[] jsGetProxyConfig(URI uri) {
        Proxy[] proxies = null;
        if (engine != null) {
            try
            {
                // The PAC helper functions are bound and the script re-evaluated on every call, so
                // each lookup runs against a freshly loaded script; the engine is shared, so one
                // lookup runs at a time.
                bindPACFunctions(engine);
                engine.eval(autoProxyScript);
                if (engine instanceof Invocable) {
                    Invocable invocable = (Invocable) engine;
                    Object result = invocable.invokeFunction("FindProxyForURL", uri.toString(), uri.getHost());
                    // A non-String result throws ClassCastException, which is caught below and
                    // leads to the fallback.
                    proxies = extractAutoProxySetting((String) result);
                }
            } catch (RuntimeException | ScriptException | NoSuchMethodException e) {
                LoggerFactory.getLogger(SunAutoProxySelector.class).warn("Unable to get proxy", e);
            }
        }
        return proxies;
    }



    private void bindPACFunctions(ScriptEngine scriptEngine) {

        scriptEngine.put("dnsDomainIs", new BiFunction<CharSequence, CharSequence, Boolean>() {
            @Override
            public Boolean apply(CharSequence s, CharSequence s2) {
                return SunAutoProxySelector.this.functionsImpl.dnsDomainIs(s.toString(), s2.toString());
            }
        });

        scriptEngine.put("shExpMatch", new BiFunction<CharSequence, CharSequence, Boolean>() {
            @Override
            public Boolean apply(CharSequence s, CharSequence s2) {
                return SunAutoProxySelector.this.functionsImpl.shExpMatch(s.toString(), s2.toString());
            }
        });

        scriptEngine.put("myIpAddress", new Supplier<String>() {
            @Override
            public String get() {
                return SunAutoProxySelector.this.functionsImpl.myIpAddress();
            }
        });

        scriptEngine.put("dnsResolve", new Function<CharSequence, String>() {
            @Override
            public String apply(CharSequence s) {
                return SunAutoProxySelector.this.functionsImpl.dnsResolve(s.toString());
            }
        });

        scriptEngine.put("isPlainHostName", new Function<CharSequence, Boolean>() {
            @Override
            public Boolean apply(CharSequence s) {
                return SunAutoProxySelector.this.functionsImpl.isPlainHostName(s.toString());
            }
        });

        scriptEngine.put("localHostOrDomainIs", new BiFunction<CharSequence, CharSequence, Boolean>() {
            @Override
            public Boolean apply(CharSequence s, CharSequence s2) {
                return SunAutoProxySelector.this.functionsImpl.localHostOrDomainIs(s.toString(), s2.toString());
            }
        });

        scriptEngine.put("isResolvable", new Function<CharSequence, Boolean>() {
            @Override
            public Boolean apply(CharSequence s) {
                return SunAutoProxySelector.this.functionsImpl.isResolvable(s.toString());
            }
        });

        scriptEngine.put("dnsDomainLevels", new Function<CharSequence, Integer>() {
            @Override
            public Integer apply(CharSequence charSequence) {
                return SunAutoProxySelector.this.functionsImpl.dnsDomainLevels(charSequence.toString());
            }
        });
    }

    /**
     * Parse PAC string and return matching entry. This functions as a fallback when JavaScript fails or does not exist.
     *
     * @param uri URI that a connection is required to
     * @return Last matching entry.
     */
    Proxy[] fallbackGetProxyConfig(URI uri) {
        // Reads the script text without running it, keeping the last statement that mentions
        // DIRECT, PROXY or SOCKS.
        if (autoProxyScript == null) {
            return extractAutoProxySetting(null);
        }
        String r = null;
        // Splitting on ';' separates PAC entries. return "PROXY p:8080; DIRECT" yields the tokens
        // return "PROXY p:8080 and  DIRECT". The second one is kept as DIRECT, cut at its closing
        // quote.
        StringTokenizer st = new StringTokenizer(autoProxyScript, ";", false);
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            int dp = t.indexOf("DIRECT");
            int pp = t.indexOf("PROXY");
            int sp = t.indexOf("SOCKS");
            // The earliest keyword marks the start of the entry.
            int start = positiveMin(dp, positiveMin(pp, sp));
            int end = t.lastIndexOf('"');
            if (start != -1) {
                // Without a closing quote after the keyword, the rest of the token is kept.
                if (end <= start) {
                    r = t.substring(start);
                } else {
                    r = t.substring(start, end);
                }
            }
        }
        return extractAutoProxySetting(r);
    }

    /**
     * Helper for fallbackGetProxyConfig
     */
    private int positiveMin(int a, int b) {
        if (a < 0) {
            return b;
        }
        if (b < 0) {
            return a;
        }
        return a > b ? b : a;
    }
}
