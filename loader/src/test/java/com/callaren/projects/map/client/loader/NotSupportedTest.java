/*
 * When the served config says supported=false, the loader shows the not-supported dialog, naming
 * the running 4.2-ci and the default download address, because the config gives no downloadUrl.
 * Pressing the download button logs the browser being opened and ends the program without fetching
 * or launching the plug-in.
 */
package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** A version that is not supported offers the default download URL and ends. */
class NotSupportedTest {

	@Test
	void downloadOpensTheBrowserAndEnds() throws Exception {
		LoaderRun run = new LoaderRun();
		run.conf("licenseAccepted=4.2");
		run.config.put("supported", "false");
		run.start();
		Stage dialog = run.window("This version (4.2-ci) is not (longer) supported.");
		assertTrue(run.texts(dialog).contains("Please visit https://web.vendor.example to download"));
		run.press(dialog, "Download new version");
		run.awaitEnd();
		assertFalse(run.launched());
		assertEquals(0, run.jarRequests.get());
		assertTrue(Files.readString(run.log()).contains("Opening default system browser, url=https://web.vendor.example"));
	}
}
