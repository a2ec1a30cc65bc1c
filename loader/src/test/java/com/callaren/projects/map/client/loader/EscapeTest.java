/*
 * Starts the installed loader with a served mostRecentVersion other than the running 4.2-ci and
 * finds the newer-version dialog. It checks that the dialog has no eol line, then sends Esc to it
 * from the FX thread and expects the program to end without launching the plug-in.
 */
package com.callaren.projects.map.client.loader;

import static org.junit.jupiter.api.Assertions.assertFalse;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** An "unlimited" eol gives no eol line, and Esc on the dialog ends the program. */
class EscapeTest {

	@Test
	void escapeEnds() throws Exception {
		LoaderRun run = new LoaderRun();
		run.conf("licenseAccepted=4.2");
		run.config.put("mostRecentVersion", "4.3-ci");
		run.config.put("eol", "unlimited");
		run.start();
		Stage dialog = run.window("A newer version (4.3-ci) is now available on https://web.vendor.example");
		assertFalse(run.texts(dialog).contains("supported until"));
		LoaderRun.fx(() -> {
			dialog.getScene().getRoot().fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
			return null;
		});
		run.awaitEnd();
		assertFalse(run.launched());
	}
}
