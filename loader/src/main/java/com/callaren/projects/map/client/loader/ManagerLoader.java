/*
 * Shows a small JavaFX progress window, then on a background thread reads a properties file from a
 * config URL made of a base path plus the client version. It checks whether that version is
 * supported or outdated, gets the plugin jar from a cache, a temporary download or a local file,
 * and starts the first ServiceLoader provider whose class name matches the entry class. launchApp0
 * fills the static fields before Application.launch, because JavaFX creates the instance itself
 * and start reads them from there. Dialogs are built on the FX thread through runInFxAndWait, and
 * the worker thread reads each answer right after that call returns.
 */
package com.callaren.projects.map.client.loader;

import com.callaren.projects.map.client.loader.api.ManagerAppService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.random.RandomGenerator;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Loader application: reads the remote manager configuration, checks the client version,
 * downloads (or reuses) the plugin jar and launches the plugin found via {@link ServiceLoader}.
 */
public class ManagerLoader extends Application {

	static final String DEFAULT_CLIENT_DOWNLOAD_URL = "https://web.vendor.example";
	static final String DEFAULT_CLIENT_CONFIG_URL = DEFAULT_CLIENT_DOWNLOAD_URL + "/manager/config";
	/**
	 * Used only when the install group is exactly "ci".
	 */
	static final String DEFAULT_CLIENT_CONFIG_URL_CI = "https://ci.vendor.example/manager/config";

	/**
	 * Compared with the runtime class name of each provider in the jar; every other provider is
	 * skipped.
	 */
	static final String PLUGIN_ENTRY_CLASS_NAME = "com.callaren.projects.map.client.manager.ManagerAppPlugin";

	/**
	 * Set by launchApp0 and read by start, because Application.launch takes no constructor
	 * arguments; start must not run before they are set.
	 */
	static String CONFIG_BASE_PATH;
	static Properties CLIENT_TXT;
	static String CLIENT_LICENSE;
	static String LOGIN;
	static String PASSWORD;
	/**
	 * True only on the no-argument launchApp path; the config-based overload passes false, so its
	 * plugin is never stored in the cache directory.
	 */
	static boolean USE_HTTP_CACHING;

	/**
	 * Entry for callers that already hold the config base path and the client.txt properties: it
	 * passes no license text, so no license dialog appears, and it turns HTTP caching off.
	 */
	public static void launchApp(String configBasePath, Properties clientTxt, String optLogin, String optPassword) {
		System.out.println("ManagerLoader starting with config...");
		StartupTools.setDockIcon();
		launchApp0(configBasePath, clientTxt, null, optLogin, optPassword, false);
	}

	/**
	 * Prepares everything from the local client.txt: the log file, the HiDPI setting and the proxy
	 * from the config file. It reads the license text only when this version is not yet marked as
	 * accepted, works out the remote config base path, and then launches with caching on.
	 */
	public static void launchApp() throws IOException {
		System.out.println("ManagerLoader starting without config...");

		// read properties from client.txt
		Properties clientTxt = StartupTools.readClientTxt();
		String clientVersion = clientTxt.getProperty("clientVersion");
		String clientInstallGroupInternal = clientTxt.getProperty("clientInstallGroupInternal");

		String appNameWithoutVersionInternal = StartupTools.getAppNameWithoutVersionInternal(clientVersion, clientInstallGroupInternal);

		// set log file
		StartupTools.setDefaultLogfile(appNameWithoutVersionInternal);

		System.out.println("ManagerLoader starting...");
		StartupTools.disableHdpi();

		StartupTools.setProxyFromConfigFile(appNameWithoutVersionInternal);

		String clientLicense = null;
		if (!StartupTools.isLicenseAccepted(appNameWithoutVersionInternal, clientVersion)) {
			System.out.println("required to accept license.");
			clientLicense = StartupTools.readClientLicense();
		}

		// Can be null for an unknown install group, and launchApp0 then rejects it.
		String remoteConfigBasePath = getRemoteConfigBasePath(appNameWithoutVersionInternal, clientInstallGroupInternal);

		launchApp0(remoteConfigBasePath, clientTxt, clientLicense, null, null, true);
	}

	private static String getRemoteConfigBasePath(String appNameWithoutVersionInternal, String clientInstallGroupInternal) {
		String configBasePath = StartupTools.getManagerConfigPathFromConfigFile(appNameWithoutVersionInternal);
		if (configBasePath == null) {
			if (clientInstallGroupInternal == null) {
				configBasePath = DEFAULT_CLIENT_CONFIG_URL;
			} else if (clientInstallGroupInternal.isEmpty()) {
				configBasePath = DEFAULT_CLIENT_CONFIG_URL;
			} else if (clientInstallGroupInternal.equals("beta")) {
				configBasePath = DEFAULT_CLIENT_CONFIG_URL;
			} else if (clientInstallGroupInternal.equals("ci")) {
				configBasePath = DEFAULT_CLIENT_CONFIG_URL_CI;
			}
		}
		return configBasePath;

	}

	/**
	 * Checks the three required inputs, stores them in the static fields read by start and logs
	 * them with the password masked. Application.launch blocks until the FX application exits and
	 * may be called only once per JVM, so this method cannot start the loader a second time.
	 */
	public static void launchApp0(String configBasePath, Properties clientTxt, String clientLicense, String optLogin,
			String optPassword, boolean useHttpCaching) {

		if (configBasePath == null) {
			throw new NullPointerException("configBasePath == null");
		}
		if (clientTxt == null) {
			throw new NullPointerException("clientTxt == null");
		}
		if (clientTxt.getProperty("clientVersion") == null) {
			throw new NullPointerException("clientVersion == null");
		}

		ManagerLoader.CONFIG_BASE_PATH = configBasePath;
		ManagerLoader.CLIENT_TXT = clientTxt;
		ManagerLoader.CLIENT_LICENSE = clientLicense;
		ManagerLoader.LOGIN = optLogin;
		ManagerLoader.PASSWORD = optPassword;
		ManagerLoader.USE_HTTP_CACHING = useHttpCaching;

		// Java 14 required:
		record R(int x, int y) {};
		System.out.println("Java 14 test passed.");
		RandomGenerator test = null; // Java 17 required
		System.out.println("Java 17 test passed.");

		System.out.println("CONFIG_BASE_PATH: " + CONFIG_BASE_PATH);
		System.out.println("CLIENT_TXT: " + CLIENT_TXT);
		System.out.println("LOGIN: " + LOGIN);
		System.out.println("PASSWORD: " + (PASSWORD == null ? null : "****"));
		System.out.println("USE_HTTP_CACHING: " + USE_HTTP_CACHING);

		System.out.println("ManagerLoader starting...");
		Application.launch(ManagerLoader.class, new String[0]);
	}

	/**
	 * Shows the progress window on the FX thread, then does all network, file and class-loading
	 * work on a new thread. That thread changes controls only through Platform.runLater or the
	 * dialog helpers. Any Throwable on it ends in the error dialog and Platform.exit.
	 */
	@Override
	public void start(Stage stage) {

		System.out.println("ManagerLoader, initializing main stage (loader)...");
		System.out.println("javafx.runtime.version: " + System.getProperty("javafx.runtime.version"));

		// from clientTxt
		String clientVersion = CLIENT_TXT.getProperty("clientVersion");
		String clientInstallGroup = CLIENT_TXT.getProperty("clientInstallGroup");
		String clientInstallGroupInternal = CLIENT_TXT.getProperty("clientInstallGroupInternal");
		String appNameWithVersion = StartupTools.getAppNameWithVersion(clientVersion, clientInstallGroup);
		String appNameWithoutVersion = StartupTools.getAppNameWithoutVersion(clientVersion, clientInstallGroup);
		String appNameWithoutVersionInternal = StartupTools.getAppNameWithoutVersionInternal(clientVersion, clientInstallGroupInternal);
		String clientVersionWithGroup = StartupTools.getClientVersionWithGroup(clientVersion, clientInstallGroupInternal);

		String lang = StartupTools.getInstallLanguageOrLocale(appNameWithoutVersionInternal);
		System.out.println("user.language: " + System.getProperty("user.language"));
		System.out.println("used language: " + lang);

		ProgressBar fxProgressBar = new ProgressBar();
		Label fxLabel = new Label();

		fxShowProgress(lang, appNameWithVersion, stage, fxProgressBar, fxLabel);

		// *** CHECK LICENSE, VERSION, START PLUGIN ***
		new Thread(() -> {

			System.out.println("ManagerLoader, start plugin loading...");
			try {
				String initLogin = LOGIN;
				String initPassword = PASSWORD;

				URL configUrl = toUrl(CONFIG_BASE_PATH, clientVersionWithGroup);

				// reading and checking license
				if (CLIENT_LICENSE != null) {
					boolean accepted = fxAlertLicense(appNameWithVersion, CLIENT_LICENSE, stage, lang, appNameWithoutVersionInternal);
					System.out.println("accepted terms: " + accepted);
					if (!accepted) {
						Platform.exit();
						return; // STOP
					} else {
						StartupTools.setLicenseAccepted(appNameWithoutVersionInternal, clientVersion);
					}
				}

				// reading and checking version
				System.out.println("reading manager properties, configUrl: " + configUrl);
				Properties config = null;
				// With auto proxy on, the default ProxySelector is cleared and a direct read is
				// tried for at most 3 seconds. On success the direct connection stays in place for
				// every later connection, including the jar download. On any failure the saved
				// selector is restored and config stays null, so the normal read below runs.
				if (StartupTools.isAutoProxy(appNameWithoutVersionInternal)) {
					// figure out if we can use an internet connection without any proxy settings...
					ProxySelector def = ProxySelector.getDefault();
					System.out.println("isAutoProxy, default: " + def);
					ProxySelector.setDefault(null);
					System.out.println("isAutoProxy, try with direct internet connection");
					try {
						config = readPropertiesWithTimeout(configUrl, 3);
						System.out.println("isAutoProxy, keeping direct internet connection");
					} catch (Throwable t) {
						System.out.println("isAutoProxy, direct internet connection fails, reset to default due to the following exception:");
						t.printStackTrace();
						ProxySelector.setDefault(def);
					}
				}
				if (config == null) {
					config = readProperties(configUrl);
				}

				// Recomputed only to be passed to showProxyAfterSetProxy; the URL actually read
				// above came from CONFIG_BASE_PATH.
				String testConfigBasePath = getRemoteConfigBasePath(appNameWithoutVersionInternal, clientInstallGroupInternal);
				StartupTools.showProxyAfterSetProxy(testConfigBasePath);

				// Only the exact text "true" counts as supported; a missing key, or "TRUE", means
				// unsupported.
				boolean supported = "true".equals(config.getProperty("supported"));
				String clientDownloadUrl = config.getProperty("downloadUrl");

				// For an unsupported version every choice ends the app; only the download button
				// first opens the download URL in the browser.
				if (!supported) {
					if (clientDownloadUrl == null) {
						clientDownloadUrl = DEFAULT_CLIENT_DOWNLOAD_URL;
					}
					String de = "Diese Version (" + clientVersionWithGroup + ") wird nicht (mehr) unterstützt.\n";
					String en = "This version (" + clientVersionWithGroup + ") is not (longer) supported.\n";

					// add download url
					de += "Bitte besuchen Sie " + clientDownloadUrl + ", um die aktuelle Version herunterzuladen.\n";
					en += "Please visit " + clientDownloadUrl + " to download the current version.\n";

					String deOk = "Neue Version jetzt downloaden";
					String enOk = "Download new version";

					String deIgnore = "Schließen";
					String enIgnore = "Close";

					String message = translate(lang, de, en);
					String ok = translate(lang, deOk, enOk);
					String ignore = translate(lang, deIgnore, enIgnore);

					// Null means the window was closed without a button, for example with ESC.
					Boolean updateMode = fxAlertUpdate(appNameWithVersion, stage, message, ok, ignore, clientDownloadUrl);
					if (updateMode == null) {
						// close app
						Platform.exit();
						return; // STOP
					} else {
						if (updateMode) {
							// start client download
							StartupTools.openLinkInSystemBrowser(clientDownloadUrl);
							// close app
							Platform.exit();
							return; // STOP
						} else {
							// close app
							Platform.exit();
							return; // STOP
						}
					}
				}

				// Each of the required values below must be present; a missing one throws, and the
				// outer catch turns that into the error dialog.
				String pluginVersion = config.getProperty("pluginVersion");
				if (pluginVersion == null) {
					throw new RuntimeException("pluginVersion missing.");
				}

				URL pluginUrl = toUrl(config.getProperty("pluginUrl"));
				if (pluginUrl == null) {
					throw new RuntimeException("pluginUrl missing.");
				}

				String baseUrl = config.getProperty("baseUrl");
				if (baseUrl == null) {
					throw new RuntimeException("baseUrl missing.");
				}

				String phpWs = config.getProperty("phpWs");
				if (phpWs == null) {
					throw new RuntimeException("phpWs missing.");
				}

				String localWs = config.getProperty("localWs");
				if (localWs == null) {
					throw new RuntimeException("localWs missing.");
				}

				String mostRecentVersion = config.getProperty("mostRecentVersion");

				// Any difference from mostRecentVersion, including a missing key, counts as
				// outdated. Here the ignore button continues with the current version, while the
				// download button or a closed dialog exits.
				if (!clientVersionWithGroup.equals(mostRecentVersion)) {
					if (clientDownloadUrl == null) {
						clientDownloadUrl = DEFAULT_CLIENT_DOWNLOAD_URL;
					}

					String de = "Eine neuere Version (" + mostRecentVersion + ") ist verfügbar auf " + clientDownloadUrl + " und kann nun installiert werden.\n";
					String en = "A newer version (" + mostRecentVersion + ") is now available on " + clientDownloadUrl
							+ " and ready to install.\n";

					// add eol
					String eol = config.getProperty("eol"); // eol = "end of life"
					// The support end date is added only when it is non-blank and not "unlimited".
					if (eol != null && !eol.trim().isEmpty() && !"unlimited".equals(eol)) {
						de += "\nDie aktuelle Version (" + clientVersionWithGroup + ") wird noch unterstützt bis " + eol + ".\n";
						en += "\nThe current version (" + clientVersionWithGroup + ") will be supported until " + eol + ".\n";
					}

					String deOk = "Neue Version jetzt downloaden";
					String enOk = "Download new version";

					String deIgnore = "Aktuelle Version weiternutzen";
					String enIgnore = "Continue with current version";

					String message = translate(lang, de, en);
					String ok = translate(lang, deOk, enOk);
					String ignore = translate(lang, deIgnore, enIgnore);

					Boolean updateMode = fxAlertUpdate(appNameWithVersion, stage, message, ok, ignore, clientDownloadUrl);
					if (updateMode == null) {
						// close app
						Platform.exit();
						return; // STOP
					} else {
						if (updateMode) {
							// start client download
							StartupTools.openLinkInSystemBrowser(clientDownloadUrl);
							// close app
							Platform.exit();
							return; // STOP
						}
						// ignore and continue
					}
				}

				// downloading jar file and caching
				File localJar = null;
				File cachedJar = null;

				// The cache key is only the version name, so a changed jar under the same name
				// would never be fetched again; SNAPSHOT versions therefore always skip the cache.
				boolean useCaching = USE_HTTP_CACHING && !pluginVersion.contains("SNAPSHOT");
				if (useCaching) {
					// read jar from local cache directory or updated jar from remote
					System.out.println("Cache or reuse remote jar file...");

					// figure out local cache directory
					String workingDirectory = StartupTools.localAppDirectory(appNameWithoutVersion);
					System.out.println("workingDirectory: " + workingDirectory);
					if (workingDirectory == null) {
						throw new RuntimeException("Failed to determine local application directory.");
					}
					File cacheDirectory = new File(workingDirectory, "cache");
					System.out.println("cacheDirectory: " + cacheDirectory);

					// mkdir creates only the last level, so the working directory must already
					// exist or this throws.
					if (!cacheDirectory.exists()) {
						System.out.println("  mkdir: " + cacheDirectory);
						cacheDirectory.mkdir();
						if (!cacheDirectory.exists()) {
							throw new RuntimeException("Failed to create cache directory: " + cacheDirectory);
						}
					}
					// check for existing cache file

					String requiredCacheFileName = "GISApplet-" + pluginVersion + ".jar";

					// Deletes every other GISApplet-*.jar, so at most the current version's jar
					// stays. Other files, including leftover .part files (they end in .part, not
					// .jar), are kept, and failures here are only logged.
					try {
						// cleanup cached jars of other versions
						System.out.println("try to cleanup cache within " + cacheDirectory + "...");
						for (String fileName : cacheDirectory.list()) {
							if (fileName.startsWith("GISApplet-") && fileName.endsWith(".jar") && !fileName.equals(requiredCacheFileName)) {
								File toDelete = new File(cacheDirectory, fileName);
								System.out.println("cleanup: " + fileName);
								toDelete.delete();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					cachedJar = new File(cacheDirectory, requiredCacheFileName);
					System.out.println("cachedJar: " + cachedJar);

					if (!cachedJar.exists()) {
						// load under another name first, so a download that is cut off is never reused
						File partJar = new File(cacheDirectory, requiredCacheFileName + ".part");
						// FileOutputStream truncates a leftover .part file from an earlier run,
						// and loadFile deletes the part file itself when loading fails.
						loadFile(lang, pluginUrl, partJar, fxLabel, fxProgressBar);
						// Reached only when loadFile returned normally, which means the size
						// matched Content-Length whenever the server sent one.
						Files.move(partJar.toPath(), cachedJar.toPath());
					}

					localJar = cachedJar;
				} else {
					// A remote jar goes to a temporary file that is deleted at JVM exit. Anything
					// else is taken as a file: URL, and new File(URI) throws
					// IllegalArgumentException for other schemes.
					if (isHttpOrHttpsUrl(pluginUrl.toExternalForm())) {
						// load new jar from remote but do not cache it
						System.out.println("Load remote jar file (without caching)...");
						File tmpJar = File.createTempFile("manager", null);
						tmpJar.deleteOnExit();
						System.out.println("tmpJar: " + tmpJar);
						loadFile(lang, pluginUrl, tmpJar, fxLabel, fxProgressBar);
						localJar = tmpJar;
					} else {
						// use local jar directly without loading it
						System.out.println("Use existing local jar file...");
						File existingJar = new File(pluginUrl.toURI());
						boolean exists = existingJar.exists();
						System.out.println("existingJar: " + existingJar + ", exists=" + exists);

						// A missing file is only logged; the service lookup below then finds no
						// matching provider and throws.
						if (!exists) {
							System.out.println("Can't find local file: " + existingJar);
						}

						// Shows a full bar at once and waits 2 seconds before going on;
						// getUpdateMessage does not use the length passed here.
						int fileLength = (int) existingJar.length();
						Platform.runLater(() -> {
							fxLabel.setText(getUpdateMessage(lang, fileLength, 100));
							fxProgressBar.setProgress(1.0);
						});
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
						}
						localJar = existingJar;
					}
				}

				URL url = localJar.toURI().toURL();
				System.out.println("Resulting localJar: " + url);
				System.out.println("Size of localJar: " + localJar.length() + " bytes");

				// *** START PLUGIN ***
				URLClassLoader urlClassloader = new URLClassLoader(new URL[] { url });
				System.out.println("Class loader for loading service: " + urlClassloader);
				System.out.println("Class loader for loader (" + ManagerLoader.class + "): " + ManagerLoader.class.getClassLoader());
				ServiceLoader<ManagerAppService> serviceLoader = ServiceLoader.load(ManagerAppService.class, urlClassloader);
				final ManagerAppService service;
				Iterator<ManagerAppService> serviceIterator = serviceLoader.iterator();

				System.out.println("Looking up service class: " + PLUGIN_ENTRY_CLASS_NAME);
				ManagerAppService service0 = null;
				// Stops at the first provider whose class name matches, or when the iterator has
				// nothing left.
				while (true) {
					try {
						if (!serviceIterator.hasNext()) {
							break; // --> BREAK
						}
						ManagerAppService s = serviceIterator.next();
						System.out.println(s);
						if (s.getClass().getName().equals(PLUGIN_ENTRY_CLASS_NAME)) {
							service0 = s;
							break;
						}
					} catch (Throwable e) {
						// skip providers that fail to load and continue with the next one
						e.printStackTrace();
					}
				}
				System.out.println("Found service class: " + service0);
				if (service0 == null) {
					throw new NullPointerException("Service class not found in plugin.");
				}
				service = service0;

				// The plugin starts on the FX thread with implicit exit turned off, so hiding the
				// loader window does not end the platform before the plugin opens its own. The map
				// is the plugin's whole startup input; initLogin and initPassword are null on the
				// launchApp path.
				Platform.runLater(() -> {
					try {
						Platform.setImplicitExit(false);
						stage.hide();
						Map<String, String> map = new HashMap<>();
						map.put("clientVersion", clientVersion);
						map.put("clientInstallGroup", clientInstallGroup);
						map.put("clientInstallGroupInternal", clientInstallGroupInternal);
						map.put("baseUrl", baseUrl);
						map.put("phpWs", phpWs);
						map.put("localWs", localWs);
						map.put("initLogin", initLogin);
						map.put("initPassword", initPassword);
						map.put("initLanguage", lang);
						map.put("managerLogFile", StartupTools.logFile(appNameWithoutVersionInternal).getAbsolutePath());
						map.put("managerConfFile", StartupTools.configFile(appNameWithoutVersionInternal).getAbsolutePath());
						service.launchPlugin(map);
					} catch (Throwable e) {
						e.printStackTrace();
						fxAlertError(appNameWithVersion, stage, lang, e, appNameWithoutVersionInternal);
						Platform.exit();
					}
				});
			} catch (Throwable t) {
				t.printStackTrace();
				fxAlertError(appNameWithVersion, stage, lang, t, appNameWithoutVersionInternal);
				Platform.exit();
			}
		}).start();
	}

	/**
	 * German only when lang equals "de" in any case; every other value, including null, gives
	 * English.
	 */
	private String translate(String lang, String de, String en) {
		boolean isDe = "de".equalsIgnoreCase(lang);
		return isDe ? de : en;
	}

	/**
	 * Runs on the FX thread from start and shows a fixed 380x70 window that cannot be resized,
	 * with no percentage in the label yet.
	 */
	private void fxShowProgress(String lang, String appNameWithVersion, Stage primaryStage, ProgressBar fxProgressBar, Label fxLabel) {

		fxProgressBar.setPrefSize(280, 20);

		// *** SHOW PRIMARY STAGE ***
		fxLabel.setText(getUpdateMessage(lang, null, null));
		fxLabel.setStyle("-fx-text-fill: DARKGREY");
		VBox vbox = new VBox(10, fxLabel, fxProgressBar);
		vbox.setAlignment(Pos.CENTER);

		int width = 380;
		int height = 70;
		Scene scene = new Scene(new StackPane(vbox), width, height);

		setSceneAndCenter(appNameWithVersion, primaryStage, scene, false);

		primaryStage.show();
	}

	/**
	 * Returns true for the OK button and false for the ignore button. It returns null when the
	 * window closes any other way, such as ESC (handled in setSceneAndCenter) or the close box.
	 * The AtomicReference carries the answer from the FX thread to the caller.
	 */
	private Boolean fxAlertUpdate(String appNameWithVersion, Stage primaryStage, String message, String okText, String ignoreText,
			String clientDownloadUrl) {
		AtomicReference<Boolean> updateMode = new AtomicReference<>();
		StartupTools.runInFxAndWait(() -> {
			Stage stage = new Stage();
			Label label = new Label(message);
			label.setWrapText(true);

			Button ok = new Button(okText);
			Button ignore = new Button(ignoreText);

			ok.setOnAction(e -> {
				updateMode.set(true);
				stage.close();
			});

			ignore.setOnAction(e -> {
				updateMode.set(false);
				stage.close();
			});

			VBox spacer = new VBox();
			VBox.setVgrow(spacer, Priority.ALWAYS);

			HBox hbox = new HBox(10, ok, ignore);
			hbox.setAlignment(Pos.BOTTOM_LEFT);
			VBox vbox = new VBox(10, label, spacer, hbox);
			vbox.setAlignment(Pos.TOP_LEFT);
			vbox.setStyle("-fx-padding: 20");

			int width = 440;
			int height = 180;
			Scene scene = new Scene(new StackPane(vbox), width, height);
			stage.initModality(Modality.WINDOW_MODAL);
			stage.initOwner(primaryStage);

			setSceneAndCenter(appNameWithVersion, stage, scene, true);

			stage.showAndWait();
		});
		return updateMode.get();
	}

	/**
	 * Adds the config and log file paths to the message only when those files exist. The stack
	 * trace goes into a text area, which is hidden and unmanaged when t is null so it takes no
	 * space.
	 */
	private void fxAlertError(String appNameWithVersion, Stage primaryStage, String lang, Throwable t, String appNameWithoutVersionInternal) {
		StartupTools.runInFxAndWait(() -> {

			File configFile = StartupTools.configFile(appNameWithoutVersionInternal);
			String conf = configFile.isFile() ? (" (" + configFile.getAbsolutePath() + ")") : "";
			File logFile = StartupTools.logFile(appNameWithoutVersionInternal);
			String log = logFile.isFile() ? (" (" + logFile.getAbsolutePath() + ")") : "";

			String deUnknownError = "Anwendung kann nicht gestartet werden.";
			String enUnknownError = "Unable to start the application.";

			deUnknownError += " Bitte prüfen Sie\n";
			deUnknownError += "- die Internetverbindung\n";
			deUnknownError += "- die Proxy-Einstellungen" + conf + "\n";
			deUnknownError += "- das Logfile" + log + "\n";
			deUnknownError += " \nFehlerursache:";

			enUnknownError += " Please check\n";
			enUnknownError += "- the internet connection\n";
			enUnknownError += "- the proxy settings" + conf + "\n";
			enUnknownError += "- the log file" + log + "\n";
			enUnknownError += " \nError cause:";

			String message = translate(lang, deUnknownError, enUnknownError);

			String de = "Schließen";
			String en = "Close";
			String okText = translate(lang, de, en);

			Stage stage = new Stage();

			Button ok = new Button(okText);

			ok.setOnAction(e -> {
				stage.close();
			});

			Label label = new Label(message);
			label.setAlignment(Pos.TOP_LEFT);
			label.setWrapText(true);
			label.setPrefHeight(170);

			TextArea textArea = new TextArea();
			label.setAlignment(Pos.TOP_LEFT);

			if (t != null) {
				textArea.setText(StartupTools.getStackTrace(t));
				textArea.setPrefHeight(200);
			} else {
				textArea.setVisible(false);
				textArea.setManaged(false);
			}

			VBox.setVgrow(textArea, Priority.ALWAYS);

			HBox hbox = new HBox(10, ok);
			hbox.setAlignment(Pos.BOTTOM_LEFT);
			VBox vbox = new VBox(10, label, textArea, hbox);
			vbox.setAlignment(Pos.TOP_LEFT);
			vbox.setStyle("-fx-padding: 20");

			int width = 720;
			int height = 300;
			Scene scene = new Scene(new StackPane(vbox), width, height);
			stage.initModality(Modality.WINDOW_MODAL);
			stage.initOwner(primaryStage);

			setSceneAndCenter(appNameWithVersion, stage, scene, true);

			stage.showAndWait();
		});
	}

	/**
	 * Reject is preselected, so ESC, the close box or Continue without a change all return false.
	 * The result becomes true only when Continue is pressed with the accept button selected.
	 */
	private boolean fxAlertLicense(String appNameWithVersion, String licenseText, Stage primaryStage, String lang, String appNameWithoutVersionInternal)
			throws Exception {

		AtomicBoolean accepted = new AtomicBoolean();

		StartupTools.runInFxAndWait(() -> {

			String de1 = "Bitte lesen Sie die folgenden Lizenzvereinbarungen und bestätigen diese.";
			String en1 = "Please read the following License Agreement and accept it.";
			String message1 = translate(lang, de1, en1);

			String deAccept = "Ich akzeptiere die Vereinbarung";
			String enAccept = "I accept the agreement";
			String messageAccept = translate(lang, deAccept, enAccept);

			String deCancel = "Ich lehne die Vereinbarung ab";
			String enCancel = "I do not accept the agreement";
			String messageCancel = translate(lang, deCancel, enCancel);

			String de = "Weiter";
			String en = "Continue";
			String okText = translate(lang, de, en);

			Stage stage = new Stage();
			
			ToggleGroup tg = new ToggleGroup();
			RadioButton rbok = new RadioButton(messageAccept);
			RadioButton rbcancel = new RadioButton(messageCancel);
			rbok.setToggleGroup(tg);
			rbcancel.setToggleGroup(tg);
			rbcancel.setSelected(true);

			Button ok = new Button(okText);

			ok.setOnAction(e -> {
				accepted.set(rbok.isSelected());
				stage.close();
			});

			Label label = new Label(message1);
			label.setAlignment(Pos.TOP_LEFT);
			label.setWrapText(true);

			TextArea textArea = new TextArea();
			textArea.setEditable(false);
			textArea.setWrapText(true);
			label.setAlignment(Pos.TOP_LEFT);

			textArea.setText(licenseText);
			textArea.setPrefHeight(300);

			VBox.setVgrow(textArea, Priority.ALWAYS);

			HBox hbox = new HBox(10, ok);
			hbox.setAlignment(Pos.BOTTOM_LEFT);
			VBox vbox = new VBox(10, label, textArea, rbok, rbcancel, hbox);
			vbox.setAlignment(Pos.TOP_LEFT);
			vbox.setStyle("-fx-padding: 20");

			int width = 720;
			int height = 300;
			Scene scene = new Scene(new StackPane(vbox), width, height);
			stage.initModality(Modality.WINDOW_MODAL);
			stage.initOwner(primaryStage);

			setSceneAndCenter(appNameWithVersion, stage, scene, true);

			stage.showAndWait();
		});

		return accepted.get();
	}

	/**
	 * The byte count is accepted but not shown; only the percent is added, so "en" with 42 gives
	 * "Starting application..., 42%".
	 */
	private String getUpdateMessage(String lang, Integer optLoadedBytes, Integer optPercent) {
		String de = "Starte Anwendung...";
		String en = "Starting application...";
		String s = translate(lang, de, en);
		if (optPercent != null) {
			s += ", " + optPercent + "%";
		}
		return s;
	}

	/**
	 * Lowercased first, so "HTTPS:" matches as well.
	 */
	private boolean isHttpOrHttpsUrl(String path) {
		return path.toLowerCase().startsWith("http:") || path.toLowerCase().startsWith("https:");
	}

	private boolean isFileUrl(String path) {
		return path.toLowerCase().startsWith("file:");
	}

	/**
	 * Strings starting with http:, https: or file: become URLs unchanged. Anything else is a local
	 * path, resolved against the working directory into a file: URL, and a null path throws
	 * NullPointerException.
	 */
	private URL toUrl(String path) throws MalformedURLException {
		if (isHttpOrHttpsUrl(path)) {
			return new URL(path);
		}

		if (isFileUrl(path)) {
			return new URL(path);
		}

		// otherwise path
		return new File(path).toURI().toURL();
	}

	/**
	 * Adds optFile as the last segment and inserts a slash only if one is missing. A relative path
	 * "conf" with "4.2" becomes a file: URL ending in /conf/4.2, and a null optFile returns the
	 * converted path alone.
	 */
	private URL toUrl(String path, String optFile) throws MalformedURLException {
		// use cases:
		// - URL+Version -> base URL + Version
		// - File+Version -> valid
		// - File -> valid
		System.out.println("path: " + path);
		System.out.println("optFile: " + optFile);

		System.out.println("toUrl: " + toUrl(path));

		String url = toUrl(path).toExternalForm();
		System.out.println("url: " + url);
		if (optFile != null) {
			if (!url.endsWith("/")) {
				url += "/";
			}
			url += optFile;
		}
		return new URL(url);
	}

	/**
	 * Caches are off so each start reads a fresh copy through the current default ProxySelector;
	 * any IOException is wrapped with the URL in the message and the original as cause.
	 */
	private Properties readProperties(URL url) throws IOException {
		System.out.println("read properties from " + url);
		Properties p = new Properties();
		try {
			URLConnection uc = url.openConnection();
			uc.setUseCaches(false);
			try (InputStream in = uc.getInputStream()) {
				p.load(in);
			}
			return p;
		} catch (IOException e) {
			throw new IOException("Property file not found at " + url, e);
		}
	}

	/**
	 * openConnection runs on the caller, but getInputStream and load run on the executor, so the
	 * timeout covers both connecting and reading. shutdown right after submit lets the thread end
	 * once the task finishes. On a timeout or any failure, shutdownNow interrupts the task and an
	 * IOException carries the cause.
	 */
	private Properties readPropertiesWithTimeout(URL url, int timeoutInSeconds) throws IOException {
		System.out.println("readPropertiesWithTimeout(), timeout=" + timeoutInSeconds + "s, url: " + url);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			URLConnection uc = url.openConnection();
			uc.setUseCaches(false);
			Callable<Properties> callable = () -> {
				InputStream in = uc.getInputStream();
				Properties p = new Properties();
				p.load(in);
				in.close();
				return p;
			};
			Future<Properties> future = executor.submit(callable);
			executor.shutdown();
			Properties prop = future.get(timeoutInSeconds, TimeUnit.SECONDS);
			System.out.println("readPropertiesWithTimeout(), prop: " + prop);
			if (prop == null) {
				throw new NullPointerException("prop == null");
			}
			return prop;
		} catch (Throwable t) {
			if (!executor.isTerminated()) {
				executor.shutdownNow();
			}
			throw new IOException("Property file not found at " + url, t);
		}
	}

	/**
	 * The cast to HttpURLConnection means the URL must be http or https. Only a 2xx status with a
	 * Content-Type of exactly application/java-archive is accepted, so a value with a charset
	 * suffix is rejected.
	 */
	private void loadFile(String lang, URL url, File destinationFile, Label fxLabel, ProgressBar fxProgressBar) throws IOException {
		System.out.println("load file from " + url + " and cache to " + destinationFile);
		HttpURLConnection cc = (HttpURLConnection) url.openConnection();
		cc.setUseCaches(false);
		int statusCode = cc.getResponseCode();
		if (statusCode >= 200 && statusCode < 300) {
			if ("application/java-archive".equals(cc.getHeaderField("Content-Type"))) {
				final int contentLength = cc.getContentLength();
				System.out.println("contentLength: " + contentLength);
				Platform.runLater(() -> {
					fxLabel.setText(getUpdateMessage(lang, contentLength, null));
					fxProgressBar.setProgress(0);
				});

				FileOutputStream fout = null;
				try {
					fout = new FileOutputStream(destinationFile);
					// Progress updates are skipped when the count is zero, when the server sent no
					// length (-1) or when more bytes arrived than announced. Example: 3000000 of
					// 12000000 bytes gives frac 0.25 and 25%.
					StartupTools.pipeWithProgress(cc.getInputStream(), fout, bytesRead -> {
						if (bytesRead <= 0) {
							return;
						}
						if (contentLength <= 0) {
							return;
						}
						if (bytesRead > contentLength) {
							return;
						}
						double frac = bytesRead / (double) contentLength;
						int perc = (int) (100.0 * bytesRead / contentLength);
						Platform.runLater(() -> {
							fxLabel.setText(getUpdateMessage(lang, contentLength, perc));
							fxProgressBar.setProgress(frac);
						});
					});
					fout.close();
					fout = null;
					int fileLength = (int) destinationFile.length();
					// Checked only when a length was sent; with -1 any file size passes.
					if (contentLength >= 0 && fileLength != contentLength) {
						throw new RuntimeException(
								"Incomplete file loading for " + url + " Content-Length: " + contentLength + ", file length: " + fileLength);
					}
				} catch (Exception e) {
					try {
						if (fout != null) {
							fout.close();
						}
					} catch (Exception ee) {
						ee.printStackTrace();
					}

					try {
						System.out.println("remove corrupted file: " + destinationFile);
						destinationFile.delete(); // remove corrupted file!
					} catch (Exception ee) {
						ee.printStackTrace();
					}
					throw e;
				} finally {
					if (fout != null) {
						fout.close();
					}
					cc.disconnect();
				}

			} else {
				throw new RuntimeException("No application/java-archive for url: " + url);
			}
		} else {
			throw new RuntimeException("Unable to access url: " + url + ", status code: " + statusCode);
		}
	}

	/**
	 * Sets scene, title and icons, centers the stage on the primary screen and lets ESC close it.
	 */
	private void setSceneAndCenter(String appNameWithVersion, Stage stage, Scene scene, boolean resizable) {
		stage.setScene(scene);
		stage.setTitle(appNameWithVersion);
		stage.setResizable(resizable);
		scene.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.ESCAPE) {
				stage.close();
			}
		});

		{
			// try to load the icons
			stage.getIcons().addAll(new Image(ManagerLauncher.class.getResourceAsStream("favicon.png")),
					new Image(ManagerLauncher.class.getResourceAsStream("favicon16x16.png")),
					new Image(ManagerLauncher.class.getResourceAsStream("favicon32x32.png")),
					new Image(ManagerLauncher.class.getResourceAsStream("favicon64x64.png")));
		}

		Screen screen = Screen.getPrimary();
		Rectangle2D primaryScreenBounds = screen.getVisualBounds();

		// center the stage on the primary screen
		stage.setX((primaryScreenBounds.getWidth() - scene.getWidth()) / 2);
		stage.setY((primaryScreenBounds.getHeight() - scene.getHeight()) / 2);
	}

	public static void main(String[] args) throws Exception {
	}

}
