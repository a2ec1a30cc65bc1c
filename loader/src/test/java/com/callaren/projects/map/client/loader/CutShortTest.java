package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** A download cut short ends in the error dialog and leaves no jar in the cache. */
class CutShortTest {

	@Test
	void refused() throws Exception {
		LoaderRun run = new LoaderRun();
		run.conf("licenseAccepted=4.2");
		run.jarCutShort = true;
		run.start();
		String texts = run.failure();
		assertTrue(texts.contains("Incomplete file loading"), texts);
		assertFalse(Files.exists(run.cache().resolve("GISApplet-1.0.jar")));
	}
}
