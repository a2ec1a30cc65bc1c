/*
 * A conf holding licenseAccepted=4.2.0 does not count for version 4.2, so the licence window
 * shows. Pressing Continue without accepting ends the program with no plug-in launch and no config
 * fetch, and leaves the conf's first line unchanged.
 */
package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** A licence accepted for another version asks again, and not accepting ends the program. */
class LicenceDeclinedTest {

	@Test
	void notAcceptingEnds() throws Exception {
		LoaderRun run = new LoaderRun();
		run.conf("licenseAccepted=4.2.0");
		run.start();
		run.press(run.window("I do not accept the agreement"), "Continue");
		run.awaitEnd();
		assertFalse(run.launched());
		assertEquals(0, run.configRequests.get());
		assertEquals("licenseAccepted=4.2.0", Files.readAllLines(run.home.resolve("mapchart-manager-ci.conf")).get(0));
	}
}
