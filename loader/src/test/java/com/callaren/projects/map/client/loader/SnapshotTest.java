/*
 * With pluginVersion 1.1-SNAPSHOT the jar is requested exactly once and launched, and the cache
 * folder is never created.
 */
package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** A SNAPSHOT plug-in is downloaded on every start and never cached. */
class SnapshotTest {

	@Test
	void snapshotIsNotCached() throws Exception {
		LoaderRun run = new LoaderRun();
		run.conf("licenseAccepted=4.2");
		run.config.put("pluginVersion", "1.1-SNAPSHOT");
		run.start();
		assertEquals("https://php.test/", run.params().get("phpWs"));
		run.awaitEnd();
		assertEquals(1, run.jarRequests.get());
		assertFalse(Files.exists(run.cache()));
	}
}
