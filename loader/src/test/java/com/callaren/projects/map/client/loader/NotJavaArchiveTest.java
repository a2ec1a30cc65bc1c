package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A reply that is not application/java-archive ends in the error dialog. */
class NotJavaArchiveTest {

	@Test
	void refused() throws Exception {
		LoaderRun run = new LoaderRun();
		run.conf("licenseAccepted=4.2");
		run.jarType = "text/html";
		run.start();
		assertTrue(run.failure().contains("No application/java-archive for url: " + run.config.get("pluginUrl")));
	}
}
