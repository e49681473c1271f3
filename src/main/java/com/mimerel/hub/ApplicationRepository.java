package com.mimerel.hub;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads remote applications into a local maven-like repository. Jars are controlled for
 * their signatures and repeated download
 */
public class ApplicationRepository {

	private static final String UNEXPECTED_EXCEPTION = "Unexpected exception";
	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationRepository.class);
	private static final Pattern JNLP_TAG = Pattern.compile("<jnlp ([^>]*)>");
	private static final Pattern JAR_TAG = Pattern.compile("<jar ([^>]*)>");
	private static final Pattern APPL_TAG = Pattern.compile("<application-desc ([^>]*)>");
	private static final Pattern TAG_ATTRIBUTE = Pattern.compile("([^ ]*)=\"([^\"]*)\"");
	public static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/**
	 * Callback for collecting some feedback about the copied/downloaded data
	 */
	public interface Feedback {
		/**
		 * Reset @param total elements to be processed.
		 */
		void reset(int total);

		/**
		 * @param current the total number of processed files
		 */
		void processed(int current);

		/**
		 * @param currentDownloads the map of currently downloaded files and their size
		 */
		void setDownloads(Map<String, Integer> currentDownloads);
	}

	private static class DummyFeedback implements Feedback {

		@Override
		public void reset(int total) {
		}

		@Override
		public void processed(int current) {
		}

		@Override
		public void setDownloads(Map<String, Integer> currentDownloads) {
		}

	}
	public static final DummyFeedback DUMMY_FEEDBACK = new DummyFeedback();

	/**
	 * A jar file with an optional version. Usually x.jar and y.jar (without version)
	 * or x__V1234-56.jar and y__V2345-67.jar
	 */
	public static class VersionedJar {
		private final String folder;
		private final String baseName;
		private final String version;
		private boolean validityChecked = false;
		private boolean main = false;
		private String securityError;

		/**
		 *
		 * @param baseName
		 * @param version null if no version is used (full replacement each time)
		 */
		public VersionedJar(String baseName, String version) {
			int lastSlash = baseName.lastIndexOf('/');
			int jarExt = baseName.indexOf(".jar");
			if (jarExt == -1) {
				throw new IllegalArgumentException(baseName + "is not a jar");
			}
			if (lastSlash != -1) {
				this.folder = baseName.substring(0, lastSlash);
				this.baseName = baseName.substring(lastSlash+1, jarExt);
			} else {
				this.folder = "";
				this.baseName = baseName.substring(0, jarExt);
			}
			this.version = version;
		}

		/**
		 * @return true if this jar shall be first in the classpath
		 */
		public boolean isMain() {
			return main;
		}

		/**
		 * Set this jar as the first in the classpath
		 * @param main
		 */
		public void setMain(boolean main) {
			this.main = main;
		}

		/**
		 * @return the jar name with its version inside (xyz.jar or xyz__V1234S3.jar)
		 */
		public String jarName() {
			if (version == null) {
				return baseName +".jar";
			}
			return baseName + "__V" + version + ".jar";
		}

		/**
		 * @return the full path (folder included) of the jar file (xyz.jar or xyz__V1234S3.jar)
		 */
		public String jarPath() {
			return folder +"/" + jarName();
		}

		/**
		 * @return jarName
		 */
		@Override
		public String toString() {
			return jarName();
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof VersionedJar && ((VersionedJar) obj).jarName().equals(jarName());
		}

		@Override
		public int hashCode() {
			return baseName.hashCode();
		}

		/**
		 * Set the error that can be recorded on this jar.
		 * @param message the message to be recorded, if it is already a known error, during load.
		 */
		public void setSecurityError(String message) {
			if (message.startsWith("mimerel")) {
				securityError = message;
			} else {
				securityError = "mimerel.jar.security.error";
			}
		}

		public boolean isValidityChecked() {
			return validityChecked;
		}

		public void setValidityChecked(boolean validityChecked) {
			this.validityChecked = validityChecked;
		}

	}

	/**
	 * A parsed jnlp file that describes a remote application
	 *
	 */
	public class Jnlp {
		private final URL codeBase;
		private final List<VersionedJar> jarFiles;
		private final String mainClass;
		private final String href;
		private String securityError;

		/**
		 *
		 * @param codeBase
		 * @param href
		 * @param mainClass
		 * @param jarFiles
		 */
		public Jnlp(URL codeBase, String href, String mainClass, List<VersionedJar> jarFiles) {
			this.codeBase = codeBase;
			this.href = href;
			this.mainClass = mainClass;
			this.jarFiles = jarFiles;
		}

		/**
		 * @return the url this file was loaded from
		 */
		public URL getCodeBase() {
			return codeBase;
		}

		/**
		 * @return the main class for the corresponding server
		 */
		public String getMainClass() {
			return mainClass;
		}

		/**
		 * @return the full jar files for this application
		 */
		public List<File> classPath() {
			return jarFiles.stream().map(f -> ApplicationRepository.this.asJarInRepository(f)).collect(Collectors.toList());
		}

		/**
		 * @return the jar to be run (first in classpath): the main one, else the first one
		 */
		public String mainJar() {
			return jarFiles.stream().filter(j -> j.isMain()).map(f -> ApplicationRepository.this.asJarInRepository(f).toString()).findFirst()
					.orElse(ApplicationRepository.this.asJarInRepository(jarFiles.get(0)).toString());
		}

		/**
		 * @return any error detected during loading this application
		 */
		public String getSecurityError() {
			return securityError;
		}

		/**
		 * Update the current security status of this application with any validation issue
		 * @param validation a set containing the latest detected security issues
		 */
		public void updateSecurityError(Validation validation) {
			if (validation.getSecurityError() != null) {
				this.securityError = validation.getSecurityError();
			}
		}

		/**
		 * @return jnlp@codeBase
		 */
		@Override
		public String toString() {
			return "JNLP@" + codeBase;
		}

	}

	private final List<Runnable> downloadQueue = new LinkedList<>();
	/**
	 * The folder of the repository jars
	 */
	private final File jarFolder;
	/**
	 * The folder of the jnlp files
	 */
	private final File jnlpFolder;
	private final File stagingFolder;
	private final Map<String, Integer> downloadProgress = new HashMap<>();
	private Set<TrustAnchor> trustAnchors;


	/**
	 * @param folder the default location for all jars
	 */
	public ApplicationRepository(File folder) {
		this.jnlpFolder = new File(folder, "jnlp");
		this.jarFolder = new File(folder, "jars");
		this.stagingFolder = new File(folder, "staging");
		ensureDirsExist();
		startDownloadThreads();
	}

    /**
     * Returns the location of this repository for jars
     */
    public File getJarFolder() {
        return jarFolder;
    }

	/**
	 * Ensures that all folders are existing in the local file system.
	 */
	private void ensureDirsExist() {
		Helper.mkdirs(jnlpFolder);
		Helper.mkdirs(jarFolder);
		Helper.mkdirs(stagingFolder);
	}

	/**
	 * To improve download speed 4 threads are executing the queued downloads.
	 */
	private void startDownloadThreads() {
		for (int i = 0; i < 4; i++) {
			Thread t = new Thread(() -> downloadBucket(), "Downloader-" + i);
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * This method is used by download threads to execute some download requests from
	 * the download queue. Most of the time the queue is empty and this method waits for
	 * incoming requests.
	 */
	private void downloadBucket() {
		while (true) {
			Runnable queuedDownload;
			synchronized (downloadQueue) {
				while (downloadQueue.isEmpty()) {
					try {
						downloadQueue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				queuedDownload = downloadQueue.remove(0);
			}
			try {
				queuedDownload.run();
			} catch (RuntimeException e) {
				LOGGER.warn("Unexpected download failure", e);
			}
		}
	}


	/**
	 * Download the jnlp file originating from url.
	 * @param url the url to be downloaded (jnlp file)
	 * @param forceCommit is set, the jnlp file shall move from staging to the final repository.
	 *  Used for maintenance purposes
	 * @param feedback receives some information about the progress of this download.
	 * @return the jnlp file to be loaded (may be the staging copy or the normal repository one
	 * depending on forceCommit)
	 * @throws IOException faced any error.
	 */
	public File downloadJnlp(URL url, boolean forceCommit, Feedback feedback) throws IOException {
		File jnlpFile = asJnlpFileInRepository(url);
		File stagingJnlp = asStagingFile(jnlpFile);
		try {
			download(url, 0, () -> new BufferedOutputStream(new FileOutputStream(stagingJnlp)), feedback);
		} catch (RuntimeException | IOException e) {
			Helper.delete(stagingJnlp);
			throw e;
		}
		if (forceCommit) {
			commitFileFromStaging(jnlpFile);
			return jnlpFile;
		} else {
			// We must load the staging jnlp to get the jars
			return stagingJnlp;
		}
	}

	/**
	 * Parses a jnlp file
	 * @param jnlpFile the file to be parsed
	 * @return a parsed jnlp descriptor
	 * @throws IOException if it is not possible to read the file
	 */
	public Jnlp parseJnlp(File jnlpFile) throws IOException {
		try {
			String jnlpContent = Files.readAllLines(jnlpFile.toPath()).stream().collect(Collectors.joining(" "));
			return parseJnlp(jnlpContent);
		} catch (RuntimeException e) {
			// Possibly corrupted file
			Helper.delete(jnlpFile);
			throw e;
		}
	}

	/**
	 * @return the map of attributes of the tag matched by pattern
	 */
	private Map<String, String> extract(Pattern pattern, String content, String description) {
		Matcher contentMatcher = pattern.matcher(content);
		if (contentMatcher.find()) {
			String tag = contentMatcher.group(1);
			return findAttributesOf(tag);
		} else {
			throw new IllegalStateException("No " + description + " found");
		}
	}

	private Map<String, String> findAttributesOf(String tag) {
		Map<String, String> attributes = new HashMap<>();
		Matcher attr = TAG_ATTRIBUTE.matcher(tag);
		while (attr.find()) {
			attributes.put(attr.group(1), attr.group(2));
		}
		return attributes;

	}

	/**
	 * @return get the value of a required attribute
	 * @throws IllegalStateException if key is not found in attributes
	 */
	private String getOrFail(Map<String, String> attributes, String key) {
		return attributes.computeIfAbsent(key, (k) -> {
			throw new IllegalStateException("Unable to find " + k);
		});
	}

	/**
	 * Parses the whole jnlp file (its string version actually supports more elegant
	 * unit testing)
	 * @param jnlpContent the full contents of the jnlp file.
	 * @return the logical version of the jnlp
	 * @throws MalformedURLException for invalid or missing important urls
	 */
	public Jnlp parseJnlp(String jnlpContent) throws MalformedURLException {
		Map<String, String> jnlpAttributes = extract(JNLP_TAG, jnlpContent, "jnlp tag");

		String codebase = getOrFail(jnlpAttributes, "codebase");
		validateJnlpField(codebase, true);

		if (!UrlContext.isWhiteListed(new URL(codebase))) {
			throw new IllegalStateException("Unauthorized URL: " + codebase);
		}
		String href = getOrFail(jnlpAttributes, "href");
		validateJnlpField(href, false);

		List<VersionedJar> allJarFiles = new ArrayList<>();
		Matcher jarMatcher = JAR_TAG.matcher(jnlpContent);
		VersionedJar mainFound = null;
		while (jarMatcher.find()) {
			Map<String, String> jarAttributes = findAttributesOf(jarMatcher.group(1));
			VersionedJar versionedJar = new VersionedJar(getOrFail(jarAttributes, "href"), jarAttributes.get("version"));
			if ("true".equals(jarAttributes.get("main"))) {
				if (mainFound != null) {
					throw new IllegalStateException("Two main jars found: " + mainFound + " and " + versionedJar);
				}
				mainFound = versionedJar;
				versionedJar.setMain(true);
			}
			// Short check for invalid file
			validateJnlpField(versionedJar.jarPath(), true);
			allJarFiles.add(versionedJar);
		}
		Map<String, String> applAttributes = extract(APPL_TAG, jnlpContent, "application tag");
		String mainClass = getOrFail(applAttributes, "main-class");

		return new Jnlp(new URL(codebase), href, mainClass, allJarFiles);
	}

	/**
	 * Jnlp parsing is done with bad regular expressions and this leads to the risk to face
	 * invalid content inside the jar name
	 * @throws IllegalStateException if a forbidden characters is found
	 */
	private void validateJnlpField(String value, boolean url) {
		if (value.contains("@")) {
			throw new IllegalStateException("Unexpected char found in " + value);
		}
		if (!url && (value.contains("..") || value.contains(":"))) {
			throw new IllegalStateException("Unexpected char found in " + value);
		}
	}

	/**
	 * Plans the download of a new jar.
	 * @param jnlp the application who jars shall be downloaded
	 * @param jar the jar to download
	 * @param immediateStartup if true, the jar is queued first and committed to the repository
	 * once downloaded.
	 * @param postDownload something to be done when the jar is correctly in the repository
	 * @param feedback the callback for displaying feedback during download
	 * @return a reference for waiting for the current download
	 */
	private FutureTask<List<Exception>> download(Jnlp jnlp, VersionedJar jar, boolean immediateStartup, Consumer<VersionedJar> postDownload, Feedback feedback) {
		FutureTask<List<Exception>> downloadTask = new FutureTask<>(() -> {
			List<Exception> errors = new ArrayList<>();
			downloadJar(jnlp, jar, errors, immediateStartup, feedback);
			postDownload.accept(jar);
			return errors;
		});
		synchronized (downloadQueue) {
			if (immediateStartup) {
				downloadQueue.add(0, downloadTask);
			} else {
				downloadQueue.add(downloadTask);
			}
			downloadQueue.notifyAll();
		}
		return downloadTask;
	}

	/**
	 * Downloads the missing files. It is possible to use less than the total files from the jnlp list.
	 * Download threads are used for downloading all these files - this call is blocking until all files are
	 * in place.
	 *
	 * @param jnlp the application to be downloaded
	 * @param filesToDownload the jars to download
	 * @param immediateStartup see {@code download}
	 * @param feedback receives some information about the progress of this download
	 * @return the errors that may occur during download.
	 */
	public List<Exception> downloadJars(Jnlp jnlp, Set<VersionedJar> filesToDownload, boolean immediateStartup, Feedback feedback) {
		AtomicInteger downloaded = new AtomicInteger(0);
		List<FutureTask<List<Exception>>> allDownloads = new ArrayList<>();
		feedback.reset(filesToDownload.size());
		for (VersionedJar jar : filesToDownload) {
			allDownloads.add(download(jnlp, jar, immediateStartup, j -> feedback.processed(downloaded.incrementAndGet()), feedback));
		}
		List<Exception> errors = new ArrayList<>();
		for (FutureTask<List<Exception>> download : allDownloads) {
			try {
				errors.addAll(download.get());
			} catch (InterruptedException | ExecutionException e) {
				errors.add(e);
			}
		}
		return errors;
	}

	/**
	 * Download synchronously a jar and adds the possible thrown Exception to errors
	 * @param jnlp the application who jars shall be downloaded
	 * @param jar the missing jar
	 * @param errors an initialized list of errors (the consumer of this API)
	 * @param forceCommit see {@code downloadJnlp}
	 * @param feedback receives some information about the progress of this download.
	 * @return true if the operation can be considered to have succeeded
	 */
	private boolean downloadJar(Jnlp jnlp, VersionedJar jar, List<Exception> errors, boolean forceCommit, Feedback feedback) throws IOException {

		File repoFile = asJarInRepository(jar);
		File stagingFile = asStagingFile(repoFile);

		URL jarUrl = append(jnlp.getCodeBase(), jar.jarPath());
		try {
			boolean downloaded;
			try {
				downloaded = download(jarUrl, timestampOf(jar), () -> new BufferedOutputStream(new FileOutputStream(stagingFile)), feedback);
			} catch (RuntimeException | IOException e) {
				Helper.delete(stagingFile);
				throw e;
			}
			if (!downloaded || !forceCommit) {
				// Jar up-to-date or not to commit - Done
				return true;
			}
			jar.setValidityChecked(false);
			if (isValid(jar, stagingFile.toPath())) {
				// All is good - make it official!
				commitFileFromStaging(repoFile);
				return true;
			} else {
				return false;
			}
		} catch (AccessDeniedException e) {
			// The repository file cannot be overwritten - only warn
			LOGGER.warn("Cannot overwrite the file (access denied): {}", repoFile);
			return true;
		} catch (RuntimeException e) {
			LOGGER.info(UNEXPECTED_EXCEPTION, e);
			errors.add(e);
			return false;
		}
	}

	private URL append(URL codeBase, String path) throws MalformedURLException {
		String sep = "/";
		if (codeBase.getPath().endsWith("/") || path.startsWith("/")) {
			sep = "";
		}
		// Both bring a '/': keep one, as "//a.jar" would name a host
		if (codeBase.getPath().endsWith("/") && path.startsWith("/")) {
			path = path.substring(1);
		}
		return new URL(codeBase, codeBase.getPath() + sep + path);
	}

	/**
	 * @return the modification time of a local file (0 if not found)
	 */
	private long timestampOf(VersionedJar jar) {
		File jarFile = asJarInRepository(jar);
		if (jarFile.exists()) {
			return jarFile.lastModified();
		}
		return 0;
	}


	/**
	 * Download url to some outputStream
	 * @param url the remote URL to load
	 * @param outputStreamProvider the target where the data will be streamed
	 * @param feedback receives some information about the progress of this download.
	 * @return true if the download was done (not the case if a 304 seen)
	 * @throws IOException for any issue
	 */
	private boolean download(URL url, long lastModified, OutputStreamProvider outputStreamProvider, Feedback feedback) throws IOException {

		LOGGER.info("Downloading {}", url);
		ensureDirsExist();
		try (OutputStream out = outputStreamProvider.open()) {
			HttpURLConnection jarConnection = (HttpURLConnection) url.openConnection();
			if (lastModified > 0) {
				jarConnection.setRequestProperty("Last-Modified", new SimpleDateFormat(PATTERN_RFC1123).format(new Date(lastModified)));
			}
			jarConnection.setDoOutput(true);
			if (jarConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
				LOGGER.info("Up-to-date {}", url);
				return false;
			}
			if (jarConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException("Download failed: " + jarConnection.getResponseCode() + "-" + jarConnection.getContent());
			}

			byte[] buffer = new byte[1024 * 1024];
			int read;
			while ((read = jarConnection.getInputStream().read(buffer, 0, buffer.length)) >= 0) {
				out.write(buffer, 0, read);
				synchronized (downloadProgress) {
					updateProgress(url.toString(), read, feedback);
				}
			}

		} finally {
			synchronized (downloadProgress) {
				downloadProgress.remove(url.toString());
			}
		}
		LOGGER.info("Staged {}", url);
		return true;
	}

	private void updateProgress(String url, int read, Feedback feedback) {
		synchronized (downloadProgress) {
			Integer progress = downloadProgress.getOrDefault(url, 0);
			downloadProgress.put(url, progress + read);
		}
		synchronized (downloadProgress) {
			feedback.setDownloads(downloadProgress);
		}
	}
	/**
	 * @return the jarFiles as jars in the repository
	 */
	private File asJarInRepository(VersionedJar jarFile) {
		return new File(jarFolder, jarFile.jarName());
	}

	/**
	 * @return the jarFiles as jars in the staging folder
	 */
	private File asStagingJar(VersionedJar jarFile) {
		return new File(stagingFolder, jarFile.jarName());
	}

	/**
	 * @return the staging counterpart of a repository file
	 */
	private File asStagingFile(File repoFile) {
		return new File(stagingFolder, repoFile.getName());
	}

	/**
	 * @return the jnlp file in the repository
	 */
	private File asJnlpFileInRepository(URL url) throws MalformedURLException {
		URL urlNoPort = new URL(url.getProtocol(), url.getHost(), url.getPath());
		return new File(jnlpFolder, urlNoPort.toString().replaceAll("[:/\\?]", "_"));
	}

	/**
	 * Checks the signature of a jar; an MD5 hash of valid jars is kept to skip later checks.
	 * Security issues are recorded on the jar without invalidating it.
	 * @param jar the jar to be valided
	 * @param jarFilePath the path of the jar file
	 * @return true if the indicated jar file is valid
	 */
	private boolean isValid(VersionedJar jar, Path jarFilePath) {
		if (jar.isValidityChecked()) {
			return true;
		}
		if (checkMD5Sum(jarFilePath)) {
			return true;
		}

		try {
			validateSecurityWithException(jarFilePath);
			jar.setValidityChecked(true);
			writeMD5Sum(jarFilePath);
			return true;
		} catch (SecurityException e) {
			LOGGER.warn("Security issue on {}: {}", jarFilePath, e.getMessage());
			jar.setSecurityError(e.getMessage());
			return true;
		} catch (RuntimeException | IOException | NoSuchAlgorithmException e) {
			LOGGER.warn("Validation issue on {}: {}", jarFilePath, e);
			return false;
		}
	}

	private Path md5Path(Path jarFilePath) {
		if (jarFilePath == null) {
			throw new IllegalArgumentException("Null path not allowed");
		}
		Path parent = jarFilePath.getParent();
		Path filename = jarFilePath.getFileName();
		if (parent == null || filename == null) {
			throw new IllegalArgumentException("Root path not allowed");
		}
		return parent.resolve(filename.toString() + ".MD5");
	}

	private boolean checkMD5Sum(Path jarFilePath) {
		Path md5File = md5Path(jarFilePath);
		if (!Files.exists(md5File)) {
			return false;
		}
		try {
			return Arrays.equals(Files.readAllBytes(md5File), computeMd5(jarFilePath));
		} catch (NoSuchAlgorithmException | IOException e) {
			LOGGER.info("Unable to read MD5", e);
			return false;
		}
	}

	private void writeMD5Sum(Path jarFilePath) throws NoSuchAlgorithmException, IOException {
		Path md5File = md5Path(jarFilePath);
		byte[] md5sum = computeMd5(jarFilePath);
		Files.write(md5File, md5sum);
	}

	private byte[] computeMd5(Path jarFilePath) throws NoSuchAlgorithmException, IOException {
		return MessageDigest.getInstance("MD5").digest(Files.readAllBytes(jarFilePath));
	}

	private void validateSecurityWithException(Path jarFilePath) throws IOException, SecurityException {
		LOGGER.info("Validating {}", jarFilePath);
		try (JarFile jarFile = new JarFile(jarFilePath.toFile())) {
			Manifest manifest = jarFile.getManifest();
			if (manifest == null) {
				throw securityException("the provider is not signed: " + jarFilePath,
						"mimerel.jar.not.signed");
			}

			List<JarEntry> jarEntries = validateFiles(jarFile);

			validateSigning(jarFilePath, jarEntries);
		}
	}

	private void validateSigning(Path jarFilePath, List<JarEntry> jarEntries) {
		for (JarEntry entry : jarEntries) {
			Certificate[] certs = entry.getCertificates();
			if (certs == null || certs.length == 0) {
				if (!entry.getName().startsWith("META-INF")) {
					throw securityException("The provider has unsigned class files:" + jarFilePath,
					        "mimerel.jar.not.signed");
				}
			} else {
				// Check whether the file is signed by the expected signer, through a trusted chain
				boolean signedAsExpected = false;
				int startIndex = 0;
				X500Principal subjectX500Principal;
				StringBuilder chain = new StringBuilder();
				Optional<X509Certificate[]> certChain;

				while ((certChain = getAChain(certs, startIndex)).isPresent()) {
					int endIndex = startIndex + certChain.get().length;
					subjectX500Principal = certChain.get()[0].getSubjectX500Principal();
					chain.append(subjectX500Principal.getName()).append(", ");
					if (subjectX500Principal.getName().contains("MimeRel SA") && isTrusted(entry, certChain.get()[0])) {
						signedAsExpected = true;
						break;
					}
					startIndex = endIndex;
				}

				if (!signedAsExpected) {
					throw securityException("The provider is not signed by a trusted signer:"
					        + jarFilePath + ": " + chain.toString(), "mimerel.bad.signer");
				}
			}
		}
	}

	/**
	 * @return true if the signer's chain leads to a root of the Java trust store, checked at the
	 * time of the signature's timestamp when it has one
	 */
	private boolean isTrusted(JarEntry entry, X509Certificate signer) {
		try {
			for (CodeSigner codeSigner : entry.getCodeSigners()) {
				if (codeSigner.getSignerCertPath().getCertificates().get(0).equals(signer)) {
					PKIXParameters parameters = new PKIXParameters(trustAnchors());
					parameters.setRevocationEnabled(false);
					if (codeSigner.getTimestamp() != null) {
						parameters.setDate(codeSigner.getTimestamp().getTimestamp());
					}
					CertPathValidator.getInstance("PKIX").validate(codeSigner.getSignerCertPath(), parameters);
					return true;
				}
			}
		} catch (IOException | GeneralSecurityException e) {
			LOGGER.warn("Untrusted signer {}: {}", signer.getSubjectX500Principal(), e.getMessage());
		}
		return false;
	}

	/**
	 * @return the trusted certificates of javax.net.ssl.trustStore, else of the JDK's cacerts
	 */
	private synchronized Set<TrustAnchor> trustAnchors() throws IOException, GeneralSecurityException {
		if (trustAnchors == null) {
			String password = System.getProperty("javax.net.ssl.trustStorePassword");
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore",
					System.getProperty("java.home") + "/lib/security/cacerts"))) {
				trustStore.load(in, password == null ? null : password.toCharArray());
			}
			trustAnchors = new PKIXParameters(trustStore).getTrustAnchors();
		}
		return trustAnchors;
	}

	private List<JarEntry> validateFiles(JarFile jarFile) throws IOException {
		Enumeration<JarEntry> entries = jarFile.entries();
		List<JarEntry> jarEntries = new ArrayList<>();
		// Each entry is read fully so that its signature gets verified
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			if (entry.isDirectory()) {
				continue;
			}
			jarEntries.add(entry);
			int nbRead;
			try (InputStream entryStream = jarFile.getInputStream(entry)) {
				byte[] buffer = new byte[1024 * 1024];
				while ((nbRead = entryStream.read(buffer, 0, buffer.length)) != -1) {
					// reading is enough
				}
			}
		}
		return jarEntries;
	}

	private SecurityException securityException(String message, String code) {
		LOGGER.warn(message);
		return new SecurityException(code);
	}

	private static Optional<X509Certificate[]> getAChain(Certificate[] certs, int startIndex) {

		if (startIndex > certs.length - 1) {
			return Optional.empty();
		}

		int endIndex = startIndex;
		while (endIndex < certs.length - 1) {
			X509Certificate nextCert = (X509Certificate) certs[endIndex + 1];
			X509Certificate currentCert = (X509Certificate) certs[endIndex];
			if (nextCert.getSubjectDN().equals(currentCert.getIssuerDN())) {
				endIndex += 1;
			} else {
				break;
			}
		}

		int certChainSize = endIndex - startIndex + 1;
		X509Certificate[] chain = new X509Certificate[certChainSize];
		for (int k = 0; k < certChainSize; k++) {
			chain[k] = (X509Certificate) certs[startIndex + k];
		}

		return Optional.of(chain);
	}

	/**
	 * Loads a remote application for starting a Mimerel server
	 * @param jnlpUrl the full jnlp url of the application
	 * @param feedback will receive the progress of the load operation.
	 * @return the full jnlp encoding of the loaded application (or an application-specific exception)
	 * @throws ApplicationException for any non-recoverable error.
	 */
	public Jnlp loadApplication(URL jnlpUrl, Feedback feedback) throws ApplicationException {
		LOGGER.warn("Loading full application {}", jnlpUrl);

		try {
			feedback.reset(2);
			File refreshedJnlp;
			try {
				refreshedJnlp = downloadJnlp(jnlpUrl, true, feedback);
			} catch (RuntimeException | IOException e) {
				LOGGER.warn("Unable to check JNLP file", e);
				// Fall back to the jnlp file already in the repository
				refreshedJnlp = asJnlpFileInRepository(jnlpUrl);
			}
			feedback.processed(1);
			Jnlp jnlp = parseJnlp(refreshedJnlp);
			// Missing jars are certainly not good for the classpath to be constructed
			// immediately from staged jars, let's move forward with this validation

			LOGGER.info("All jars: {}", jnlp.jarFiles);
			Validation invalidJarsInRepo = validate(jnlp, null, this::asJarInRepository);
			LOGGER.info("Missing jars: {}", invalidJarsInRepo);
			feedback.processed(2);
			if (invalidJarsInRepo.invalidJars.isEmpty()) {
				// Classpath is safe
				return jnlp;
			}
			// Jars missing from the repository may already exist in the staging folder:
			// move them to the repository and validate them again there.
			Set<VersionedJar> copiedFromStaging = new HashSet<>();
			for (VersionedJar invalidJarInRepo : invalidJarsInRepo.invalidJars) {
				if (asStagingFile(asJarInRepository(invalidJarInRepo)).exists()) {
					commitFileFromStaging(asJarInRepository(invalidJarInRepo));
					copiedFromStaging.add(invalidJarInRepo);
				}
			}
			LOGGER.info("Copied from stage: {}", copiedFromStaging);
			Validation invalidJarsCopiedFromStaging = validate(jnlp, copiedFromStaging, jar -> asJarInRepository(jar));

			// Jars possibly missing for the repository (after copy from staging)
			invalidJarsInRepo.invalidJars.removeAll(copiedFromStaging);
			invalidJarsInRepo.invalidJars.addAll(invalidJarsCopiedFromStaging.invalidJars);
			LOGGER.info("Missing jars after copy from stage: {}", invalidJarsInRepo);
			// Up to 3 download attempts for the jars still missing
			List<Exception> errors = Collections.emptyList();
			int maxRetry = 3;
			while (!invalidJarsInRepo.invalidJars.isEmpty() && maxRetry-- > 0) {
				errors = downloadJars(jnlp, invalidJarsInRepo.invalidJars, true, feedback);
				// Let's test again
				invalidJarsInRepo = validate(jnlp, invalidJarsInRepo.invalidJars, this::asJarInRepository);

			}
			if (!errors.isEmpty()) {
				throw new ApplicationException(errors);
			}
			if (!invalidJarsInRepo.invalidJars.isEmpty()) {
				throw new ApplicationException("Invalid files: " + invalidJarsInRepo);
			}
			return jnlp;
		} catch (IOException e) {
			LOGGER.info(UNEXPECTED_EXCEPTION, e);
			throw new ApplicationException(e);
		}
	}

	/**
	 * Stages an application, only updating files that are missing from both libraries
	 *
	 * @param jnlpUrl the full jnlp url of the application
	 * @throws ApplicationException for any non-recoverable error.
	 */
	public Jnlp stageApplication(URL jnlpUrl) throws ApplicationException {
		try {
			File refreshedJnlp = downloadJnlp(jnlpUrl, false, DUMMY_FEEDBACK);
			Jnlp stagedJnlp = parseJnlp(refreshedJnlp);
			Validation invalidStagedJars = validate(stagedJnlp, null, this::asStagingJar);
			Validation invalidRepoJar = validate(stagedJnlp, null, this::asJarInRepository);

			Set<VersionedJar> missingFromRepoAndStaging = new HashSet<>(invalidStagedJars.invalidJars);
			missingFromRepoAndStaging.retainAll(invalidRepoJar.invalidJars);
			if (!missingFromRepoAndStaging.isEmpty()) {
				// this file is possibly corrupted in both folders so let's fix it immediately
				downloadJars(stagedJnlp, missingFromRepoAndStaging, false, DUMMY_FEEDBACK);
			}
			return stagedJnlp;

		} catch (IOException e) {
		    LOGGER.info(UNEXPECTED_EXCEPTION, e);
		    throw new ApplicationException(e);
		}
	}

	/**
	 * Copy a staged application to the live repository
	 *
	 * @param jnlpUrl the full jnlp url of the application
	 * @return the deployed jnlp xml or null if there was a problem
	 */
	public Jnlp deployStagedApplication(URL jnlpUrl) throws ApplicationException {
		try {
			File jnlpFile = asJnlpFileInRepository(jnlpUrl);
			File stagingJnlp = asStagingFile(jnlpFile);
			if (stagingJnlp.exists()) {
				Jnlp stagedJnlp = parseJnlp(stagingJnlp);
				Validation invalidStagedJars = validate(stagedJnlp, null, this::asStagingJar);
				// A jar found valid in staging says nothing of its repository copy
				stagedJnlp.jarFiles.forEach(jar -> jar.setValidityChecked(false));
				Validation invalidRepoJars = validate(stagedJnlp, null, this::asJarInRepository);

				Set<VersionedJar> missingFromRepoAndStaging = new HashSet<>(invalidStagedJars.invalidJars);
				missingFromRepoAndStaging.retainAll(invalidRepoJars.invalidJars);
				if (!missingFromRepoAndStaging.isEmpty()) {
					// Cannot proceed as no download shall be done here
					return null;
				}
				invalidRepoJars.invalidJars.forEach(jar -> {
					try {
						commitFileFromStaging(asJarInRepository(jar));
					} catch (IOException e) {
						throw new IllegalStateException(e);
					}
				});
				commitFileFromStaging(jnlpFile);
				return stagedJnlp;
			}
		} catch (IOException e) {
			LOGGER.info("Unexpected exception when deploying staged application", e);
		}
		return null;
	}

	private Validation validate(Jnlp jnlp, Set<VersionedJar> checkOnly, Function<VersionedJar, File> jarToFile) {
		Validation validation = new Validation();
		List<FutureTask<Void>> allCheck = new ArrayList<>();
		for (VersionedJar jar : jnlp.jarFiles) {
			if (checkOnly == null || checkOnly.contains(jar)) {
				allCheck.add(new FutureTask<Void>(() -> {
					File jarToVerify = jarToFile.apply(jar);
					if (!jarToVerify.exists()) {
						synchronized (validation) {
							validation.invalidJars.add(jar);
						}
					} else {
						if (!isValid(jar, jarToVerify.toPath())) {
							synchronized (validation) {
								validation.invalidJars.add(jar);
							}
						} else if (jar.securityError != null) {
							synchronized (validation) {
								validation.setSecurityError(jar.securityError);
							}
						}

					}
					return null;
				}));
			}
		}
		ExecutorService executor = Executors.newFixedThreadPool(8);
		for (FutureTask<?> task : allCheck) {
			executor.execute(task);
		}
		executor.shutdown();
		try {
			executor.awaitTermination(5, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		jnlp.updateSecurityError(validation);
		return validation;
	}

	/**
	 * Clean all references that could have been left by bad applications. Jnlp files older than 3 months
	 * are removed.
	 */
	public void clean() {
		File[] jnlpFiles = jnlpFolder.listFiles();
		File[] stagingJnlpFiles = stagingFolder.listFiles(f -> f.getName().endsWith(".jnlp"));
		List<File> allJnlps = new ArrayList<>();
		if (jnlpFiles != null) {
			allJnlps.addAll(Arrays.asList(jnlpFiles));
		}
		if (stagingJnlpFiles != null) {
			allJnlps.addAll(Arrays.asList(stagingJnlpFiles));
		}
		List<Jnlp> jnlpFilesAfterCleaning = new ArrayList<>();
		for (File jnlpFile : allJnlps) {
			try {
				if (System.currentTimeMillis() > jnlpFile.lastModified() + TimeUnit.DAYS.toMillis(90)) {
					Helper.delete(jnlpFile);
				} else {
					jnlpFilesAfterCleaning.add(parseJnlp(jnlpFile));
				}
			} catch (IOException | RuntimeException e) {
				LOGGER.info("Removed unreadable file {} ({})", jnlpFile, e.getMessage());
				Helper.delete(jnlpFile);
			}
		}
		Set<String> usefulJars = jnlpFilesAfterCleaning.stream().flatMap(jnlp -> jnlp.jarFiles.stream()).map(f -> f.jarName()).collect(Collectors.toSet());
		int deleted = cleanFolder(jarFolder, usefulJars);
		deleted += cleanFolder(stagingFolder, usefulJars);
		LOGGER.info("Removed {} files", deleted);


	}

	private int cleanFolder(File folder, Set<String> usefulJars) {
		int deleted = 0;
		File[] jarFiles = folder.listFiles(f -> f.getName().endsWith(".jar"));
		if (jarFiles != null) {
			for (File jarFile : jarFiles) {
				if (!usefulJars.contains(jarFile.getName())) {
					deleted++;
					Helper.delete(jarFile);
					Helper.delete(md5Path(jarFile.toPath()).toFile());
				}
			}
		}
		return deleted;
	}

	/**
	 * Stages the applications of all jnlp files in the repository, then cleans the repository.
	 * @param filter filters out urls that we should not stage
	 */
	public void stageAll(Predicate<URL> filter) {

		File[] jnlpFiles = jnlpFolder.listFiles();
		if (jnlpFiles == null) {
			return;
		}
		for (File jnlpFile : jnlpFiles) {
			try {
				Jnlp jnlp = parseJnlp(jnlpFile);
				URL jnlpUrl = append(jnlp.codeBase, jnlp.href);
				if (filter.test(jnlpUrl)) {
					LOGGER.info("Staging {}", jnlpUrl);
					stageApplication(jnlpUrl);
				}
			} catch (IOException | ApplicationException | RuntimeException e) {
				LOGGER.info("Unable to refresh application {}: {}", jnlpFile, e.getMessage());
			}
		}
		// Clean the repository
		clean();
	}


	/**
	 * Commits an already downloaded file in the staging zone.
	 *
	 * @param target the final name of the expected jar file
	 * @throws IOException in case of unrecoverable error during commit
	 */
	private void commitFileFromStaging(File target) throws IOException {
		File staging = asStagingFile(target);
		LOGGER.info("Moving file from {} to {}", staging, target);
		try {
			Files.move(staging.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			Files.move(md5Path(staging.toPath()), md5Path(target.toPath()), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			if (target.exists()) {
				// Target already in place
				Helper.delete(staging);
			} else {
				throw e;
			}
		}
	}

	@FunctionalInterface
	private interface OutputStreamProvider {
		OutputStream open() throws IOException;
	}

}
