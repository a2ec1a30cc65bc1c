/**
 * Open module that needs JavaFX, exports the loader API and consumes ManagerAppService providers.
 */
open module GISAppletLoaderAPI {

	requires javafx.controls;
	requires javafx.swing;

	uses com.callaren.projects.map.client.loader.api.ManagerAppService;
	exports com.callaren.projects.map.client.loader.api;
}
