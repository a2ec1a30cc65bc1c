package com.callaren.projects.map.client.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaren.projects.map.client.loader.ManagerLoader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/** Job 10: the loader finds the stand-in plug-in through ManagerAppService; closing its window ends the program. */
class ManagerAppPluginTest {

	@Test
	void loadedByTheLoader() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Path config = Files.createTempDirectory("config");
		Files.write(config.resolve("4.2-ci"), List.of("supported=true", "mostRecentVersion=4.2-ci", "pluginVersion=1.0",
				"pluginUrl=" + Path.of("target/classes").toAbsolutePath(), "baseUrl=b", "phpWs=p", "localWs=l"));
		Properties client = new Properties();
		client.put("clientVersion", "4.2");
		client.put("clientInstallGroup", "CI");
		client.put("clientInstallGroupInternal", "ci");
		Thread main = new Thread(() -> ManagerLoader.launchApp(config.toString(), client, "login", "secret"));
		main.start();

		String text = null;
		for (int i = 0; i < 300 && text == null; i++) {
			Thread.sleep(100);
			CompletableFuture<String> shown = new CompletableFuture<>();
			try {
				Platform.runLater(() -> {
					for (Window window : Window.getWindows()) {
						if (window instanceof Stage && "mapChart Manager (stand-in plug-in)".equals(((Stage) window).getTitle())) {
							shown.complete(((TextArea) window.getScene().getRoot()).getText());
							window.hide();
						}
					}
					shown.complete(null);
				});
			} catch (IllegalStateException e) {
				continue; // toolkit not started yet
			}
			text = shown.get(10, TimeUnit.SECONDS);
		}
		assertTrue(text != null && text.contains("initLogin=login\n") && text.contains("phpWs=p\n"), text);
		main.join(30000);
		assertFalse(main.isAlive());
	}
}
