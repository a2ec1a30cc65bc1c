package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A status outside 2xx ends in the error dialog. */
class StatusTest {

	@Test
	void refused() throws Exception {
		LoaderRun run = new LoaderRun();
		run.conf("licenseAccepted=4.2");
		run.jarStatus = 404;
		run.start();
		assertTrue(run.failure().contains("status code: 404"));
	}
}
