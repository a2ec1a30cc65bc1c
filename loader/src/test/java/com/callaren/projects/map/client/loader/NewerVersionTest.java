/*
 * With installLanguage=de in the conf and another mostRecentVersion served, the loader shows the
 * newer-version dialog in German, naming the served download URL and eol date. Keeping the current
 * version launches the plug-in with initLanguage de.
 */
package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The newer-version dialog in German, with the eol line; continuing starts the plug-in. */
class NewerVersionTest {

	@Test
	void continueWithTheCurrentVersion() throws Exception {
		LoaderRun run = new LoaderRun();
		run.conf("licenseAccepted=4.2", "installLanguage=de");
		// Any value other than the running 4.2-ci brings up the dialog.
		run.config.put("mostRecentVersion", "4.3-ci");
		run.config.put("downloadUrl", "https://download.test");
		run.config.put("eol", "31.12.2027");
		run.start();
		Stage dialog = run.window("Eine neuere Version (4.3-ci) ist verfügbar auf https://download.test");
		assertTrue(run.texts(dialog).contains("Die aktuelle Version (4.2-ci) wird noch unterstützt bis 31.12.2027."));
		run.press(dialog, "Aktuelle Version weiternutzen");
		assertEquals("de", run.params().get("initLanguage"));
		run.awaitEnd();
	}
}
