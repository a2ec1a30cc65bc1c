package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A jar without a registered ManagerAppPlugin ends in the error dialog. */
class NoPluginTest {

	@Test
	void refused() throws Exception {
		LoaderRun run = new LoaderRun();
		run.conf("licenseAccepted=4.2");
		run.jar = LoaderRun.pluginJar(false);
		run.start();
		assertTrue(run.failure().contains("Service class not found in plugin."));
	}
}
