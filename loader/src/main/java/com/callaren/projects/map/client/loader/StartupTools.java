/*
 * Static helpers run before the manager starts. They derive per-user paths from an app name and
 * read a per-user .conf properties file once, caching the first successful result; the proxy,
 * license, language and config-URL getters all go through that cached read. setLicenseAccepted
 * rewrites the file on disk but does not update the cache. Other helpers redirect console output
 * to a log file, copy streams with progress, build app-name strings from version and install
 * group, run work synchronously on the JavaFX thread, and adjust macOS dock and HiDPI settings.
 */
package com.callaren.projects.map.client.loader;

import java.awt.Desktop;
import java.awt.Taskbar;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.imageio.ImageIO;

class StartupTools {

	/**
	 * Null until a config file loads; a missing or unreadable file leaves it null, so each later
	 * call tries the read again.
	 */
	static Properties cachedProperties = null;

	static String homeDirectory() {
		return System.getProperty("user.home");
	}

	/**
	 * Picks a base folder (LOCALAPPDATA on Windows, user.home elsewhere, plus Library/Application
	 * Support on macOS) and returns base/appName, creating that folder if needed; if the base is
	 * absent or the subfolder cannot be made, the base itself is returned. An unset LOCALAPPDATA
	 * makes new File throw, which is printed, and null is returned.
	 */
	static String localAppDirectory(String appNameWithoutVersion) {
		String workingDirectory = null;
		try {
			if (isWindows()) {
				workingDirectory = System.getenv("LOCALAPPDATA");
			} else {
				workingDirectory = System.getProperty("user.home");
				if (isMac()) {
					workingDirectory += "/Library/Application Support";
				}
			}

			File file = new File(workingDirectory);
			if (file.exists()) {
				String app = workingDirectory + "/" + appNameWithoutVersion;
				File appfile = new File(app);
				if (!appfile.exists()) {
					appfile.mkdir();
				}
				// Checked again because mkdir reports failure only by its return value; only an
				// existing folder replaces the base path.
				if (appfile.exists()) {
					workingDirectory = app;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.out.println("localAppDirectory() wd=" + workingDirectory);
		return workingDirectory;
	}

	/** Log file home/appName-internal.log */
	static File logFile(String appNameWithoutVersionInternal) {
		// For example, mapchart-manager-ci gives home/mapchart-manager-ci.log.
		return new File(homeDirectory(), appNameWithoutVersionInternal + ".log");
	}

	/** manager config file home/appName-internal.conf */
	static File configFile(String appNameWithoutVersionInternal) {
		return new File(homeDirectory(), appNameWithoutVersionInternal + ".conf");
	}

	/**
	 * Both streams share one PrintStream, and opening it truncates the previous log. Output
	 * printed before this call stays on the original console, and on failure the original streams
	 * are kept.
	 */
	static void setDefaultLogfile(String appNameWithoutVersionInternal) {
		// Redirect System.out and System.err to the log file.
		try {
			File file = logFile(appNameWithoutVersionInternal);
			System.out.println("Try to set System.setOut() to " + file);
			PrintStream ps = new PrintStream(file);
			System.setOut(ps);
			System.setErr(ps);
			System.out.println("System.setOut() and System.setErr() was successful.");
		} catch (Throwable t) {
			System.out.println("Warning: System.setOut()/setErr() not successful: " + t.getMessage());
		}
	}

	/**
	 * Read properties of config file.
	 */
	static Properties readManagerConfigFile(String appNameWithoutVersionInternal) {
		// A cached result is returned even if the file has changed on disk since, for instance
		// after setLicenseAccepted.
		if (cachedProperties != null) {
			return cachedProperties;
		}
		FileInputStream fin = null;
		try {
			File file = configFile(appNameWithoutVersionInternal);
			System.out.println("Try to read system proxy conf from " + file);
			Properties p = new Properties();
			// A missing file is not an error; callers read null as use defaults and print a
			// warning.
			if (!file.exists()) {
				return null;
			}
			fin = new FileInputStream(file);
			p.load(fin);
			System.out.println("Read properties from manager config file: " + p);
			cachedProperties = p;
			return p;
		} catch (Exception e) {
			System.out.println("unable to read manager.conf, use defaults");
			e.printStackTrace();
			return null;
		} finally {
			// The finally block returns null only when no stream was opened; after a successful
			// load it falls through, so the try's return of p stands.
			if (fin == null) {
				return null;
			}
			try {
				fin.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Logs only the first proxy the default selector picks for the URL. An empty list prints
	 * nothing, and a malformed URL is caught and printed as a stack trace.
	 */
	static void showProxyAfterSetProxy(String url) {
		try {
			System.out.println("Proxy.getDefault(), test url = " + url);
			ProxySelector def = ProxySelector.getDefault();
			if (def == null) {
				System.out.println("No proxy selector.");
				return;
			}
			List<Proxy> proxyList = def.select(URI.create(url));
			if (!proxyList.isEmpty()) {
				Proxy proxy = proxyList.get(0);
				switch (proxy.type()) {
				case DIRECT:
					System.out.println("  Direct connection - no proxy.");
					break;
				case HTTP:
					System.out.println("  HTTP proxy: " + proxy.address());
					break;
				case SOCKS:
					System.out.println("  SOCKS proxy: " + proxy.address());
					break;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * Accepted only when licenseAccepted equals clientVersion exactly, so any version change asks
	 * again; for example, a stored value of 4.2 passes for 4.2 but not for 4.2.1. A missing file
	 * or key gives false.
	 */
	static boolean isLicenseAccepted(String appNameWithoutVersionInternal, String clientVersion) {
		Properties p = readManagerConfigFile(appNameWithoutVersionInternal);
		if (p == null) {
			System.out.println("Warning, set isLicenseAccepted to false since no config file found.");
		} else {
			String key = "licenseAccepted";
			if (p.containsKey(key)) {
				String val = p.getProperty(key);
				return val.equals(clientVersion);
			}
		}
		return false;
	}

	/**
	 * True only for java.net.useSystemProxies=auto; true, false, other values or a missing key all
	 * give false.
	 */
	static boolean isAutoProxy(String appNameWithoutVersionInternal) {
		Properties p = readManagerConfigFile(appNameWithoutVersionInternal);
		if (p == null) {
			System.out.println("Warning, isAutoProxy(), no config file found.");
		} else {
			{
				String key = "java.net.useSystemProxies";
				if (p.containsKey(key)) {
					String val = p.getProperty(key);
					if ("auto".equals(val)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Set proxy attributes like "java.net.useSystemProxies=true" from the config
	 * file.
	 */
	static void setProxyFromConfigFile(String appNameWithoutVersionInternal) {
		// The before and after dumps show in the log what the config changed; the after dump is
		// skipped when there is no config.
		System.out.println("proxy settings before reading manager configuration:");
		printSystemProperties();
		Properties p = readManagerConfigFile(appNameWithoutVersionInternal);
		if (p == null) {
			System.out.println("Warning, cannot setProxyFromConfigFile(), no config file found.");
		} else {
			{
				String key = "java.net.useSystemProxies";
				if (p.containsKey(key)) {
					String val = p.getProperty(key);
					// Only true, false and auto are applied. Auto becomes true here, and
					// isAutoProxy reports it separately; any other value leaves the JVM setting as
					// it was.
					if ("true".equals(val) || "false".equals(val)) {
						System.setProperty(key, val);
					} else if ("auto".equals(val)) {
						System.setProperty(key, "true");
					}
				}
			}

			{
				// Host, port and non-proxy entries are copied as written, so a key with an empty
				// value in the file becomes an empty system property.
				String key = "http.proxyHost";
				if (p.containsKey(key)) {
					String val = p.getProperty(key);
					System.setProperty(key, val);
				}
			}

			{
				String key = "http.proxyPort";
				if (p.containsKey(key)) {
					String val = p.getProperty(key);
					System.setProperty(key, val);
				}
			}
			{
				String key = "http.nonProxyHosts";
				if (p.containsKey(key)) {
					String val = p.getProperty(key);
					System.setProperty(key, val);
				}
			}

			{
				String key = "https.proxyHost";
				if (p.containsKey(key)) {
					String val = p.getProperty(key);
					System.setProperty(key, val);
				}
			}

			{
				String key = "https.proxyPort";
				if (p.containsKey(key)) {
					String val = p.getProperty(key);
					System.setProperty(key, val);
				}
			}

			System.out.println("proxy settings after reading manager configuration:");
			printSystemProperties();
		}

	}

	/**
	 * Properties that are not set print as null.
	 */
	static void printSystemProperties() {
		System.out.println("java.version: " + System.getProperty("java.version"));
		System.out.println("java.net.useSystemProxies = " + System.getProperty("java.net.useSystemProxies"));
		System.out.println("http.proxyHost = " + System.getProperty("http.proxyHost"));
		System.out.println("http.proxyPort = " + System.getProperty("http.proxyPort"));
		System.out.println("http.nonProxyHosts = " + System.getProperty("http.nonProxyHosts"));
		System.out.println("https.proxyHost = " + System.getProperty("https.proxyHost"));
		System.out.println("https.proxyPort = " + System.getProperty("https.proxyPort"));
	}

	/**
	 * Any failure, such as a malformed URL or a platform without desktop browsing, becomes a
	 * one-line message without the exception.
	 */
	static void openLinkInSystemBrowser(String url) {
		System.out.println("Opening default system browser, url=" + url);
		try {
			URI uri = new URI(url);
			Desktop.getDesktop().browse(uri);
		} catch (Throwable e) {
			System.out.println("Error on opening default system browser, url=" + url);
		}
	}

	/**
	 * Returns the managerConfigURL entry, or null when the file or the key is missing, leaving the
	 * fallback to the caller.
	 */
	static String getManagerConfigPathFromConfigFile(String appNameWithoutVersionInternal) {
		String path = null;
		Properties p = readManagerConfigFile(appNameWithoutVersionInternal);
		if (p == null) {
			System.out
					.println("Warning, cannot getManagerConfigPathFromConfigFile(), no manager.conf file found.");
		} else {
			String key = "managerConfigURL";
			if (p.containsKey(key)) {
				path = p.getProperty(key);
			}
		}
		System.out.println("using opt manager config path: " + path);
		return path;
	}

	/**
	 * Starts from the JVM's user.language and lets installLanguage in the config override it.
	 */
	static String getInstallLanguageOrLocale(String appNameWithoutVersionInternal) {
		String lang = System.getProperty("user.language");
		Properties p = readManagerConfigFile(appNameWithoutVersionInternal);
		if (p == null) {
			System.out
					.println("Warning, cannot getInstallLanguageOrLocale(), no manager.conf file found.");
		} else {
			String key = "installLanguage";
			if (p.containsKey(key)) {
				lang = p.getProperty(key);
			}
		}
		// Only an exact lowercase de is kept; fr, DE or null all become en.
		lang = "de".equals(lang) ? "de" : "en";
		System.out.println("using install language: " + lang);
		return lang;
	}

	/**
	 * Loads client.license from ManagerLauncher's package into memory and decodes it as UTF-8.
	 */
	static String readClientLicense() throws IOException {
		System.out.println("Reading client.license...");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		InputStream in = ManagerLauncher.class.getResourceAsStream("client.license");
		StartupTools.pipeWithProgress(in, bout, null);
		return bout.toString("UTF-8");
	}

	/**
	 * Copies the config line by line into a temp file, replacing licenseAccepted lines or
	 * appending one when none exists, then swaps the temp file in. For example, a file holding a=1
	 * and licenseAccepted=4.0.1, updated with 4.2, becomes a=1 and licenseAccepted=4.2.
	 * IOExceptions are logged here and do not reach the caller.
	 */
	static void setLicenseAccepted(String appNameWithoutVersionInternal, String clientVersion) throws IOException {
		System.out.println("Updating licenseAccepted...");
		try {
			File tmpfile = File.createTempFile("conftmp", null);
			BufferedWriter writer = new BufferedWriter(new FileWriter(tmpfile, Charset.forName("UTF-8")));
			boolean found = false;
			String uptodate = "licenseAccepted=" + clientVersion;

			File infile = configFile(appNameWithoutVersionInternal);
			if (infile.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(infile, Charset.forName("UTF-8")));
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						reader.close();
						break;
					}
					// Matches only when the key starts the line; every matching line is replaced.
					if (line.startsWith("licenseAccepted=")) {
						line = uptodate;
						found = true;
					}
					writer.append(line);
					writer.newLine();
				}
			}
			if (!found) {
				writer.append(uptodate);
				writer.newLine();
			}

			writer.close();
			System.out.println("Updated licenseAccepted in " + tmpfile);

			// The original is deleted first because File.renameTo may fail on some platforms when
			// the target already exists.
			infile.delete();
			tmpfile.renameTo(infile);
			System.out.println("Replaced " + infile + " with " + tmpfile);

		} catch (IOException e) {
			System.out.println("Error while updating licenseAccepted.");
			e.printStackTrace();
		}
	}

	/**
	 * Properties.load(InputStream) reads the resource as ISO-8859-1; try-with-resources closes the
	 * stream.
	 */
	static Properties readClientTxt() throws IOException {
		System.out.println("Reading client.txt...");
		Properties clientTxt = new Properties();
		try (InputStream in = ManagerLauncher.class.getResourceAsStream("client.txt")) {
			clientTxt.load(in);
		}
		System.out.println("Properties: " + clientTxt);
		return clientTxt;
	}

	/**
	 * Runs r on the JavaFX application thread and blocks until it finishes. On that thread r runs
	 * inline, and an exception from r propagates before the wait. Otherwise r is queued, and its
	 * exceptions are swallowed so the lock is always released.
	 */
	static void runInFxAndWait(Runnable r) {
		SimpleLock lock = new SimpleLock();
		if (Platform.isFxApplicationThread()) {
			r.run();
			lock.setReady();
		} else {
			// Initializes the JavaFX toolkit.
			new JFXPanel();
			Runnable rr = new Runnable() {
				@Override
				public void run() {
					try {
						r.run();
					} catch (Throwable e) {
					}
					lock.setReady();
				}
			};
			Platform.runLater(rr);
		}
		// Wait until job is done
		lock.waitUntilReady();
	}

	/**
	 * One-shot latch: once setReady has run, waitUntilReady returns at once, so the order of the
	 * two calls does not matter.
	 */
	static class SimpleLock {
		private boolean ready;

		public synchronized void setReady() {
			ready = true;
			notifyAll();
		}

		public synchronized void waitUntilReady() {
			// The loop guards against spurious wakeups; interrupts are ignored, so interrupting
			// the waiting thread cannot end the wait.
			while (!ready) {
				try {
					wait();
				} catch (InterruptedException e) {
					// Ignore.
				}
			}
		}
	}

	/**
	 * Writes all the data from the {@code InputStream} to the {@code
	 * OutputStream}
	 * optionally reporting the progress to an {@code Consumer<Integer>}.
	 * 
	 * @param in
	 *            The input.
	 * @param out
	 *            The output. If null, no copy performed.
	 * @param optConsumer
	 *            Optionally {@code Consumer<Integer>} to report the progress.
	 * @return The number of bytes transfered.
	 * @throws IOException
	 */
	static int pipeWithProgress(InputStream in, OutputStream out, Consumer<Integer> optConsumer) throws IOException {
		// The consumer gets 0 first, then the running total after each chunk; a 10000-byte stream
		// read in full buffers reports 0, 4096, 8192 and 10000.
		byte[] b = new byte[4096];
		int n = 0;
		int read = 0;
		if (optConsumer != null) {
			optConsumer.accept(0);
		}
		while ((n = in.read(b)) >= 0) {
			if (out != null) {
				out.write(b, 0, n);
			}
			read += n;
			if (optConsumer != null) {
				optConsumer.accept(read);
			}
		}
		if (out != null) {
			out.flush();
		}
		return read;
	}

	/**
	 * Renders the full trace, including causes, into a String.
	 */
	static String getStackTrace(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		sw.flush();
		return sw.toString();
	}

	/**
	 * clientVersion is not used. An empty group gives mapChart Manager, and group CI gives
	 * mapChart Manager (CI); a null group is not equal to the empty string, so it yields the
	 * suffix (null).
	 */
	static String getAppNameWithoutVersion(String clientVersion, String clientInstallGroup) {
		String suffix = "".equals(clientInstallGroup) ? "" : " (" + clientInstallGroup + ")";
		return "mapChart Manager" + suffix;
	}

	/**
	 * Version 4.2 with group CI gives mapChart Manager 4.2 (CI).
	 */
	static String getAppNameWithVersion(String clientVersion, String clientInstallGroup) {
		String suffix = "".equals(clientInstallGroup) ? "" : " (" + clientInstallGroup + ")";
		return "mapChart Manager " + clientVersion + suffix;
	}

	/**
	 * clientVersion is not used; internal group ci gives mapchart-manager-ci, and an empty group
	 * gives mapchart-manager.
	 */
	static String getAppNameWithoutVersionInternal(String clientVersion, String clientInstallGroupInternal) {
		String suffix = "".equals(clientInstallGroupInternal) ? "" : "-" + clientInstallGroupInternal;
		return "mapchart-manager" + suffix;
	}

	/**
	 * Version 4.2 with group ci gives 4.2-ci; with an empty group, just 4.2.
	 */
	static String getClientVersionWithGroup(String clientVersion, String clientInstallGroupInternal) {
		String suffix = "".equals(clientInstallGroupInternal) ? "" : "-" + clientInstallGroupInternal;
		return clientVersion + suffix;
	}

	/**
	 * Acts only on macOS and only when the taskbar supports icon images; the numbered prints trace
	 * how far setup got. A missing favicon resource makes ImageIO.read throw, and the exception is
	 * printed.
	 */
	static void setDockIcon() {
		if (!isMac()) {
			return;
		}
		Taskbar taskbar = Taskbar.getTaskbar();
		System.out.println("setDockIcon-1");
		try {
			if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
				System.out.println("setDockIcon-2");
				InputStream imageInputStream = StartupTools.class.getResourceAsStream("favicon64x64.png");
				System.out.println("setDockIcon-3");
				taskbar.setIconImage(ImageIO.read(imageInputStream));
				System.out.println("setDockIcon-4");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void disableHdpi() {
		// Disable HiDPI support.
		System.out.println("disableHdpi-1");
		// The toolkits read these properties when they initialise, so this must run before any AWT
		// or JavaFX window is created.
		System.setProperty("sun.java2d.uiScale", "1.0");
		System.setProperty("prism.allowhidpi", "false");
		System.out.println("disableHdpi-2");
	}

	/** Whether the current OS is OsX / macOS. */
	static boolean isMac() {
		// Substring test on the lowercased os.name; for example, Mac OS X matches here, and
		// Windows 10 matches isWindows.
		String os = System.getProperty("os.name");
		return os != null && os.toLowerCase().contains("mac");
	}

	/** Whether the current OS is Windows. */
	static boolean isWindows() {
		String os = System.getProperty("os.name");
		return os != null && os.toLowerCase().contains("win");
	}
}
