/*
 * Starts a downloaded application in a separate Java process. The application description is
 * loaded from one shared repository while a small frame shows download progress. A javaw command
 * is then built from memory flags, the bootstrap jar, proxy system properties from the default
 * ProxySelector, child JRE parameters, the bootstrap main class, the application class path, the
 * main class and the caller's parameters. The resulting ProcessBuilder goes to a ProcessLauncher
 * together with the security error. Failed attempts are rescheduled on a shared timer 20 seconds
 * apart, and the exception handler is called only after the fifth attempt fails.
 */
package com.mimerel.hub;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteApplication {
    /**
     * Static, so every RemoteApplication instance shares one cache under the user's home folder.
     */
    private static final ApplicationRepository repository
            = new ApplicationRepository(new File(System.getProperty("user.home") + "/mimerel/javacache"));
    /**
     * Retries from all instances run one after another on this single timer's background thread.
     */
    private static final Timer RETRY_TIMER = new Timer();
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteApplication.class);

    private final File bootstrapJar;

    @FunctionalInterface
    public interface ProcessLauncher {
        /**
         * Receives a configured but unstarted builder, so the launcher decides whether and how to
         * start it, using the security error from the application description.
         */
        void handle(ProcessBuilder builder, String securityError) throws IOException;
    }

    /**
     * Each Swing change is posted with invokeLater, so the repository may call these methods from
     * any thread.
     */
    private static final class DownloadFeedback implements ApplicationRepository.Feedback {
        private final JProgressBar progress;
        private final JPanel detailsPanel;
        private long lastProgressUpdate = 0;

        private DownloadFeedback(JProgressBar progress, JPanel detailsPanel) {
            this.progress = progress;
            this.detailsPanel = detailsPanel;
        }

        @Override
        public void reset(int total) {
            SwingUtilities.invokeLater(() -> {
                progress.setValue(0);
                progress.setMaximum(total);
            });
        }

        @Override
        public void processed(int current) {
            SwingUtilities.invokeLater(() -> progress.setValue(current));
        }

        @Override
        public void setDownloads(Map<String, Integer> currentDownloads) {
            // Throttles label updates. Calls arriving less than 100 ms after the last accepted one
            // are dropped and never replayed; with calls at 0, 50 and 120 ms, only the first and
            // third are shown. The initial value of 0 lets the first call through.
            if (System.currentTimeMillis() - lastProgressUpdate < 100)
                return;
            lastProgressUpdate = System.currentTimeMillis();
            // copy for invokeLater
            Map<String, Integer> immutableCurrentDownloads = new HashMap<>(currentDownloads);
            SwingUtilities.invokeLater(() -> updateLabels(detailsPanel, immutableCurrentDownloads));
        }

        private void updateLabels(JPanel detailsPanel, Map<String, Integer> downloads) {
            Set<String> downloadedUrls = downloads.keySet();
            for (Map.Entry<String, Integer> download : downloads.entrySet()) {
                updateLabel(detailsPanel, downloadedUrls, download);
            }
            detailsPanel.repaint();
        }

        /**
         * For one entry, this finds the label named by its URL and removes labels whose URLs are
         * no longer in the map. getComponents returns an array, so removing from the panel inside
         * the loop does not disturb the scan. An empty map never reaches this method, so old
         * labels stay.
         */
        private void updateLabel(JPanel detailsPanel, Set<String> downloadedUrls, Map.Entry<String, Integer> download) {
            JLabel labelToUpdate = null;
            for (Component label : detailsPanel.getComponents()) {
                if (download.getKey().equals(label.getName())) {
                    labelToUpdate = (JLabel) label;
                } else if (!downloadedUrls.contains(label.getName())) {
                    detailsPanel.remove(label);
                }
            }

            if (labelToUpdate == null) {
                labelToUpdate = new JLabel();
                labelToUpdate.setName(download.getKey());
                labelToUpdate.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
                labelToUpdate.setText("XXM");
                labelToUpdate.setToolTipText(download.getKey());
                detailsPanel.add(labelToUpdate);
            }

            // Integer division by 1,048,576 truncates: 5,000,000 gives "4M". Two-character texts
            // get a leading space so they are as wide as "12M".
            String text = download.getValue() / (1024 * 1024) + "M";
            if (text.length() == 2)
                text = " " + text;
            labelToUpdate.setText(text);
        }
    }

    public RemoteApplication(File bootstrapJar) {
        this.bootstrapJar = bootstrapJar;
    }

    /**
     * The first attempt runs on the caller's thread with retry count 0. Later attempts run on the
     * timer thread.
     */
    public void prepareApplication(URL url, ProcessLauncher processLauncher, Consumer<Exception> exceptionHandler,
            String mainClassOverride, String... params) {
        prepareApplication(url, 0, processLauncher, exceptionHandler, mainClassOverride, params);
    }

    private void prepareApplication(final URL url, final int retry, ProcessLauncher processLauncher,
            Consumer<Exception> exceptionHandler, String mainClassOverride, String... params) {
        try {
            ApplicationRepository.Jnlp jnlp = prepareApplication(url);
            File javaHome = new File(System.getProperty("java.home"));
            // Only file names are joined, with ';'. They resolve because the process working
            // directory is set to the repository's jar folder below.
            String classPath = jnlp.classPath().stream().map(f -> f.getName()).collect(Collectors.joining(";"));
            List<String> appParams = new ArrayList<>(Arrays.asList(javaHome + "/bin/javaw",
                    "-Xmx256m", "-XX:+UseG1GC", "-XX:MaxMetaspaceSize=64M", "-cp", bootstrapJar.toString(),
                    "-Djavax.net.ssl.keyStore=" + javaHome + "/lib/security/cacerts", "-DcodeBase=" + url));
            // A URI conversion failure only logs, and the process then starts without proxy flags.
            // An IOException from the proxy lookup goes on to the retry handling instead.
            try {
                appParams.addAll(getProxyParametersFor(url));
            } catch (URISyntaxException e) {
                LOGGER.warn("Proxy configuration failed", e);
            }
            appParams.addAll(Arrays.asList(Helper.getChildJreParameters()));
            appParams.addAll(Arrays.asList("com.mimerel.desk.manager.Bootstrap", classPath));
            if (mainClassOverride != null) {
                appParams.add(mainClassOverride);
            } else {
                appParams.add(jnlp.getMainClass());
            }
            appParams.addAll(Arrays.asList(params));
            processLauncher.handle(new ProcessBuilder(appParams)
                    .directory(repository.getJarFolder()), jnlp.getSecurityError());
        } catch (ApplicationException | IOException | RuntimeException e) {
            // Counting: failures at retry 0 to 3 each schedule the next attempt, and a failure at
            // retry 4 goes to the handler, so there are five attempts in all. Each wait is 20 *
            // 1000 ms, which is 20 seconds.
            if (retry >= 4) {
                exceptionHandler.accept(e);
            } else {
                LOGGER.info("Got exception, retrying", e);
                RETRY_TIMER.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (retry < 4)
                            prepareApplication(url, retry + 1, processLauncher, exceptionHandler, mainClassOverride, params);
                    }
                }, 20 * 1000);
            }
        }
    }

    /**
     * A small iconified frame at the screen origin shows download progress. A staged application
     * is used first, and only otherwise is one downloaded. The frame is disposed even when this
     * fails.
     */
    private ApplicationRepository.Jnlp prepareApplication(URL url) throws ApplicationException {
        JFrame feedback = new JFrame();
        JProgressBar progress = new JProgressBar();
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        // Two rows: the progress bar on top, and below it a left-aligned row of per-URL labels
        // filled by DownloadFeedback.
        feedback.getContentPane().setLayout(new GridLayout(2, 1));
        feedback.getContentPane().add(progress, null);
        feedback.getContentPane().add(detailsPanel, null);
        feedback.setSize(100, 80);
        feedback.setLocation(0, 0);
        feedback.setState(Frame.ICONIFIED);
        feedback.setVisible(true);

        ApplicationRepository.Jnlp jnlp;
        try {
            jnlp = repository.deployStagedApplication(url);
            if (jnlp == null) {
                jnlp = repository.loadApplication(url, new DownloadFeedback(progress, detailsPanel));
            }
        } finally {
            feedback.dispose();
        }
        return jnlp;
    }

    public List<String> getProxyParametersFor(URL backendUrl) throws IOException, URISyntaxException {
        // Only the first Proxy in the selector's list is used.
        Proxy proxyForMimeRel = ProxySelector.getDefault().select(backendUrl.toURI()).get(0);
        LOGGER.info("Proxy for " + backendUrl + ": " + proxyForMimeRel);
        switch (proxyForMimeRel.type()) {
            case DIRECT:
                return Collections.emptyList(); // no proxy parameters needed
            case HTTP:
                InetSocketAddress address = (InetSocketAddress) proxyForMimeRel.address();
                return Arrays.asList(
                        "-Dhttp.proxyHost=" + address.getHostString(),
                        "-Dhttp.proxyPort=" + address.getPort(),
                        "-Dhttps.proxyHost=" + address.getHostString(),
                        "-Dhttps.proxyPort=" + address.getPort(),
                        "-Dhttp.nonProxyHosts=localhost|127.0.0.1",
                        "-Dhttps.nonProxyHosts=localhost|127.0.0.1");
            // Reached by SOCKS proxies, which produce no flags.
            default:
                LOGGER.warn("Unhandled case: " + proxyForMimeRel.type());
                return Collections.emptyList();
        }
    }

    public static URL getDeviceDriverUrl(URL backendUrl) throws MalformedURLException {
        return new URL(backendUrl, "/tnapplets/devicedrivers-agent/devicedrivers-agent.jnlp");
    }

    public void cleanup() {
        try {
            // Runtime failures are only logged, so cleanup never throws them to the caller.
            repository.clean();
        } catch (RuntimeException e) {
            LOGGER.warn("Cleanup failed", e);
        }
    }

    public void updateAll(Predicate<URL> filter) {
        // The repository is static, so this affects what every instance later finds in the cache.
        repository.stageAll(filter);
    }
}
