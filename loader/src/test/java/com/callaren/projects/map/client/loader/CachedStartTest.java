/*
 * Starts the loader with a config line licenseAccepted=4.2 and a cache that already holds a
 * GISApplet-1.0.jar, then checks the plugin parameters, the jar requests and the cache contents.
 */
package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The next start of an accepted version reuses the cached jar and drops other versions. */
class CachedStartTest {

	@Test
	void reusesTheCachedJar() throws Exception {
		LoaderRun run = new LoaderRun();
		run.conf("licenseAccepted=4.2");
		Files.createDirectories(run.cache());
		Files.write(run.cache().resolve("GISApplet-1.0.jar"), LoaderRun.pluginJar(true));
		// One byte is enough, because the cleanup is expected only to delete this other-version
		// jar.
		Files.write(run.cache().resolve("GISApplet-0.9.jar"), new byte[1]);
		// Does not match the GISApplet-*.jar pattern, so the cleanup must keep it.
		Files.write(run.cache().resolve("notes.txt"), new byte[1]);
		run.start();
		assertEquals("4.2", run.params().get("clientVersion"));
		run.awaitEnd();
		// Zero requests show that the cached jar was reused rather than downloaded.
		assertEquals(0, run.jarRequests.get());
		assertFalse(Files.exists(run.cache().resolve("GISApplet-0.9.jar")));
		assertTrue(Files.exists(run.cache().resolve("notes.txt")));
	}
}
