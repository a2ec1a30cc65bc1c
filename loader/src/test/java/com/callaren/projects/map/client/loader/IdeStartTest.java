package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The IDE start reads the config folder next to ManagerLauncher and hands on login and password. */
class IdeStartTest {

	@Test
	void ideStart() throws Exception {
		LoaderRun run = new LoaderRun(8000); // the plug-in URL of config/4.2-ci
		run.start(() -> {
			ManagerLauncherIDE.main(new String[0]);
			return null;
		});
		Map<String, String> params = run.params();
		run.awaitEnd();
		assertEquals("XXXXXXX", params.get("initLogin"));
		assertEquals("XXXXXXX", params.get("initPassword"));
		assertEquals("ci", params.get("clientInstallGroupInternal"));
		assertEquals(0, run.configRequests.get());
		assertEquals(1, run.jarRequests.get());
		assertFalse(Files.exists(run.home.resolve("mapChart Manager (CI)")));
		assertFalse(Files.exists(run.home.resolve("mapchart-manager-ci.conf")));
	}
}
