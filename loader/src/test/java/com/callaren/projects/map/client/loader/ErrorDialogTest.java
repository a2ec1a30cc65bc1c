package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A config without phpWs ends in the error dialog, with the conf and log paths and the cause. */
class ErrorDialogTest {

	@Test
	void missingPhpWs() throws Exception {
		LoaderRun run = new LoaderRun();
		run.conf("licenseAccepted=4.2");
		run.config.remove("phpWs");
		run.start();
		String texts = run.failure();
		assertTrue(texts.contains("- the proxy settings (" + run.home.resolve("mapchart-manager-ci.conf") + ")"));
		assertTrue(texts.contains("- the log file (" + run.log() + ")"));
		assertTrue(texts.contains("java.lang.RuntimeException: phpWs missing."));
	}
}
