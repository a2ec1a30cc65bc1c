/*
 * Drives a full installed start: the licence window is answered, and the plug-in download is held
 * open through jarHeld so the cache can be looked at mid-transfer, then released. The test then
 * checks the params handed to the test plug-in, the rewritten conf, the cached jar size, the proxy
 * system properties and the log.
 */
package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The first installed start of a version. */
class InstalledStartTest {

	@Test
	void licenceThenDownloadIntoTheCacheThenLaunch() throws Exception {
		LoaderRun run = new LoaderRun();
		run.conf("# kept", "java.net.useSystemProxies=auto", "http.proxyHost=proxy.test", "https.proxyPort=3128");
		// Replacing the already-completed default makes the server's jar body wait until this
		// future is completed further down.
		run.jarHeld = new CompletableFuture<>();
		run.start();

		Stage licence = run.window("I accept the agreement");
		assertTrue(run.texts(licence).contains("Licence Agreement"));
		run.press(licence, "I accept the agreement");
		run.press(licence, "Continue");

		// while the download is under way, no jar stands under the cached name
		for (int i = 0; i < 300 && (run.cache().toFile().list() == null || run.cache().toFile().list().length == 0); i++) {
			// Polls up to 300 times at 100 ms, about 30 seconds, until the cache folder exists and
			// holds at least one entry, which shows the download has started writing.
			Thread.sleep(100);
		}
		// Whatever has been written so far sits under another name; the jar's size is checked
		// under this name once the body is complete.
		assertFalse(Files.exists(run.cache().resolve("GISApplet-1.0.jar")));
		run.jarHeld.complete(null);

		Map<String, String> params = run.params();
		run.awaitEnd();
		// withoutNulls drops keys the loader passes with a null value, so only real values are
		// compared; login and password are checked only for their presence below.
		assertEquals(Map.ofEntries(Map.entry("clientVersion", "4.2"), Map.entry("clientInstallGroup", "CI"),
				Map.entry("clientInstallGroupInternal", "ci"), Map.entry("baseUrl", "https://base.test/"),
				Map.entry("phpWs", "https://php.test/"), Map.entry("localWs", "https://local.test/"),
				Map.entry("initLanguage", "en"), Map.entry("managerLogFile", run.log().toString()),
				Map.entry("managerConfFile", run.home.resolve("mapchart-manager-ci.conf").toString())),
				withoutNulls(params));
		assertTrue(params.containsKey("initLogin") && params.containsKey("initPassword"));
		// The conf keeps its own lines in their order, managerConfigURL stays where conf() put it
		// last, and the accepted version is appended after it.
		assertEquals(List.of("# kept", "java.net.useSystemProxies=auto", "http.proxyHost=proxy.test", "https.proxyPort=3128",
				"managerConfigURL=" + run.base, "licenseAccepted=4.2"), Files.readAllLines(run.home.resolve("mapchart-manager-ci.conf")));
		assertEquals(run.jar.length, Files.size(run.cache().resolve("GISApplet-1.0.jar")));
		// The conf's "auto" turns into "true" for java.net.useSystemProxies, while the other proxy
		// entries are copied as they stand.
		assertEquals("true", System.getProperty("java.net.useSystemProxies"));
		assertEquals("proxy.test", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("https.proxyPort"));
		String log = Files.readString(run.log());
		assertTrue(log.contains("isAutoProxy, keeping direct internet connection"));
		assertFalse(log.contains("Exception"));
	}

	/**
	 * Works on a HashMap copy so the plug-in's map is left as it was; removeIf on values() drops
	 * each entry whose value is null.
	 */
	private static Map<String, String> withoutNulls(Map<String, String> params) {
		params = new java.util.HashMap<>(params);
		params.values().removeIf(v -> v == null);
		return params;
	}
}
