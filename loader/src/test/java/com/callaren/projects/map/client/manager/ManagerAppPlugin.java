package com.callaren.projects.map.client.manager;

import com.callaren.projects.map.client.loader.api.ManagerAppService;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

/**
 * Test plug-in: keeps the params it is handed and ends the program.
 */
public class ManagerAppPlugin implements ManagerAppService {

	public static final CompletableFuture<Map<String, String>> PARAMS = new CompletableFuture<>();

	@Override
	public void launchPlugin(Map<String, String> params) {
		PARAMS.complete(params);
		Platform.exit();
	}
}
