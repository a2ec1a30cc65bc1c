package com.callaren.projects.map.client.manager;

import com.callaren.projects.map.client.loader.api.ManagerAppService;

import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

/**
 * Stand-in for the manager plug-in: its window, in place of the manager's main window, lists the
 * params that the loader handed over; closing it ends the program.
 */
public class ManagerAppPlugin implements ManagerAppService {

	@Override
	public void launchPlugin(Map<String, String> params) {
		System.out.println("ManagerAppPlugin (stand-in), params: " + params);
		TextArea text = new TextArea();
		text.setEditable(false);
		new TreeMap<>(params).forEach((key, value) -> text.appendText(key + "=" + value + "\n"));
		Stage stage = new Stage();
		stage.setTitle("mapChart Manager (stand-in plug-in)");
		stage.setScene(new Scene(text, 640, 360));
		stage.setOnHidden(e -> Platform.exit());
		stage.show();
	}
}
