/*
 * Calls StartupTools and one private ManagerLoader method directly, without starting the loader.
 * Each test gets a fresh temporary folder as user.home and clears StartupTools.cachedProperties.
 * conf rewrites the conf file and clears that cache again, so each read goes back to the file just
 * written. The tests cover licence acceptance, proxy and language settings from the conf, the
 * config base URL per install group, and the names built from version and group.
 */
package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules of the conf, the names per install group and the default config URLs. */
class StartupToolsTest {

	/**
	 * The internal app name for the ci group; it names the conf and log files under home, as the
	 * last test asserts.
	 */
	static final String APP = "mapchart-manager-ci";

	Path home;

	@BeforeEach
	void home() throws Exception {
		home = Files.createTempDirectory("home");
		System.setProperty("user.home", home.toString());
		// Cleared so the next read comes from this home's conf rather than from an earlier test's.
		StartupTools.cachedProperties = null;
	}

	void conf(String... lines) throws Exception {
		Files.write(home.resolve(APP + ".conf"), List.of(lines));
		// Clearing after each write matters within one test, where the conf is rewritten several
		// times.
		StartupTools.cachedProperties = null;
	}

	@Test
	void licenceAcceptedOnlyForTheExactVersion() throws Exception {
		// With no conf the licence counts as not accepted, and 4.2.0 is not taken as 4.2; only the
		// exact text counts.
		assertFalse(StartupTools.isLicenseAccepted(APP, "4.2"));
		conf("licenseAccepted=4.2.0");
		assertFalse(StartupTools.isLicenseAccepted(APP, "4.2"));
		conf("licenseAccepted=4.2");
		assertTrue(StartupTools.isLicenseAccepted(APP, "4.2"));
	}

	@Test
	void setLicenseAcceptedReplacesOrAppendsAndKeepsTheOtherLines() throws Exception {
		// With no conf the call creates one holding just this line. An existing licenseAccepted
		// line is replaced in place, and with none the line is appended at the end; comments and
		// other lines keep their order.
		StartupTools.setLicenseAccepted(APP, "4.2");
		assertEquals(List.of("licenseAccepted=4.2"), Files.readAllLines(home.resolve(APP + ".conf")));
		conf("# proxy", "licenseAccepted=4.1", "http.proxyHost=proxy.test");
		StartupTools.setLicenseAccepted(APP, "4.2");
		assertEquals(List.of("# proxy", "licenseAccepted=4.2", "http.proxyHost=proxy.test"), Files.readAllLines(home.resolve(APP + ".conf")));
		conf("installLanguage=de");
		StartupTools.setLicenseAccepted(APP, "4.2");
		assertEquals(List.of("installLanguage=de", "licenseAccepted=4.2"), Files.readAllLines(home.resolve(APP + ".conf")));
	}

	@Test
	void configBaseFromTheConfElseTheGroupsDefault() throws Exception {
		// getRemoteConfigBasePath is private and static, so it is reached by reflection and
		// invoked with a null target.
		Method base = ManagerLoader.class.getDeclaredMethod("getRemoteConfigBasePath", String.class, String.class);
		base.setAccessible(true);
		// A null, empty or beta group gives the default URL, ci gets its own default and local
		// gets null; a managerConfigURL in the app's conf wins over the group's default.
		assertEquals(ManagerLoader.DEFAULT_CLIENT_CONFIG_URL, base.invoke(null, "mapchart-manager", null));
		assertEquals(ManagerLoader.DEFAULT_CLIENT_CONFIG_URL, base.invoke(null, "mapchart-manager", ""));
		assertEquals(ManagerLoader.DEFAULT_CLIENT_CONFIG_URL, base.invoke(null, "mapchart-manager-beta", "beta"));
		assertEquals(ManagerLoader.DEFAULT_CLIENT_CONFIG_URL_CI, base.invoke(null, APP, "ci"));
		assertNull(base.invoke(null, "mapchart-manager-local", "local"));
		conf("managerConfigURL=http://127.0.0.1:8000/manager/config");
		assertEquals("http://127.0.0.1:8000/manager/config", base.invoke(null, APP, "ci"));
	}

	@Test
	void installLanguageOverUserLanguageAndEnglishButForDe() throws Exception {
		// user.language is global to the JVM, so it is restored in finally for whatever runs next.
		String userLanguage = System.getProperty("user.language");
		try {
			// Three cases: no conf and user language de gives de; installLanguage fr gives en,
			// since only de is kept and any other value falls back to English; installLanguage de
			// wins over user language en.
			System.setProperty("user.language", "de");
			assertEquals("de", StartupTools.getInstallLanguageOrLocale(APP));
			conf("installLanguage=fr");
			assertEquals("en", StartupTools.getInstallLanguageOrLocale(APP));
			System.setProperty("user.language", "en");
			conf("installLanguage=de");
			assertEquals("de", StartupTools.getInstallLanguageOrLocale(APP));
		} finally {
			System.setProperty("user.language", userLanguage);
		}
	}

	@Test
	void proxySettingsCopied() throws Exception {
		// All six proxy keys are copied as they stand into system properties, and a literal
		// "false" makes isAutoProxy false. These properties stay set for the rest of the JVM.
		conf("java.net.useSystemProxies=false", "http.proxyHost=proxy.test", "http.proxyPort=3128", "http.nonProxyHosts=*.test",
				"https.proxyHost=secure.test", "https.proxyPort=3129");
		StartupTools.setProxyFromConfigFile(APP);
		assertFalse(StartupTools.isAutoProxy(APP));
		assertEquals("false", System.getProperty("java.net.useSystemProxies"));
		assertEquals("proxy.test", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		assertEquals("*.test", System.getProperty("http.nonProxyHosts"));
		assertEquals("secure.test", System.getProperty("https.proxyHost"));
		assertEquals("3129", System.getProperty("https.proxyPort"));
		// The value auto is reported by isAutoProxy and becomes "true" for
		// java.net.useSystemProxies.
		conf("java.net.useSystemProxies=auto");
		StartupTools.setProxyFromConfigFile(APP);
		assertTrue(StartupTools.isAutoProxy(APP));
		assertEquals("true", System.getProperty("java.net.useSystemProxies"));
	}

	@Test
	void namesForANamedAndAnEmptyGroup() {
		// A named group goes in parentheses after the name, with the version before it in the
		// versioned name; the internal name and the version suffix use the group as given, here
		// lowercase; an empty group drops both the parentheses and the suffix.
		assertEquals("mapChart Manager (CI)", StartupTools.getAppNameWithoutVersion("4.2", "CI"));
		assertEquals("mapChart Manager 4.2 (CI)", StartupTools.getAppNameWithVersion("4.2", "CI"));
		assertEquals(APP, StartupTools.getAppNameWithoutVersionInternal("4.2", "ci"));
		assertEquals("4.2-ci", StartupTools.getClientVersionWithGroup("4.2", "ci"));
		assertEquals("mapChart Manager", StartupTools.getAppNameWithoutVersion("4.2", ""));
		assertEquals("mapChart Manager 4.2", StartupTools.getAppNameWithVersion("4.2", ""));
		assertEquals("mapchart-manager", StartupTools.getAppNameWithoutVersionInternal("4.2", ""));
		assertEquals("4.2", StartupTools.getClientVersionWithGroup("4.2", ""));
		// Both files resolve against the current user.home, so they lie in this test's temporary
		// folder.
		assertEquals(home.resolve(APP + ".log").toFile(), StartupTools.logFile(APP));
		assertEquals(home.resolve(APP + ".conf").toFile(), StartupTools.configFile(APP));
	}
}
