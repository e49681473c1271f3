import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import com.mimerel.desk.proxy.ProxyDetector;
import com.mimerel.hub.FirefoxKitHelper;
import com.mimerel.hub.JavaDeploymentHelper;
import com.mimerel.hub.RemoteApplication;

/**
 * The caller's part: installs the proxy, mirrors the Firefox proxy and prepares the launch of a
 * JNLP application. Usage: HubExample <jnlp-url> <bootstrap-jar> [param...]
 */
public class HubExample {

    public static void main(String[] args) throws Exception {
        URL url = new URL(args[0]);
        ProxyDetector.installProxy();
        System.out.println("Proxy for " + url + ": " + ProxySelector.getDefault().select(url.toURI()));
        try {
            FirefoxKitHelper.reloadFFConfiguration();
            System.out.println("Firefox proxy: " + FirefoxKitHelper.ffConfigToString() + ", for " + url.getHost()
                    + ": " + FirefoxKitHelper.getFFProxy(url.getHost()));
            JavaDeploymentHelper.updateJavaDeployment(FirefoxKitHelper.getFFProxyConfig());
        } catch (IOException e) {
            System.out.println("No Firefox or Java deployment settings: " + e);
        }

        RemoteApplication application = new RemoteApplication(new File(args[1]));
        CompletableFuture<Void> done = new CompletableFuture<>();
        // The launcher prints the command instead of starting it: javaw is the code's Windows target
        application.prepareApplication(url, (builder, securityError) -> {
            System.out.println("Command: " + String.join(" ", builder.command()));
            System.out.println("Directory: " + builder.directory());
            System.out.println("Security error: " + securityError);
            done.complete(null);
        }, e -> {
            System.out.println("Failed: " + e);
            done.complete(null);
        }, null, Arrays.copyOfRange(args, 2, args.length));
        // A failure is retried every 20 s before it reaches the handler
        done.get();

        System.out.println("Device drivers: " + RemoteApplication.getDeviceDriverUrl(url));
        application.updateAll(u -> true);
        application.cleanup();
        // The retry timer's thread would keep the JVM alive
        System.exit(0);
    }
}
