/**
 * Open module: every package allows deep reflection at run time, and ManagerAppService is looked
 * up through ServiceLoader.
 */
open module GISAppletLoaderAPI {

	uses com.callaren.projects.map.client.loader.api.ManagerAppService;
	exports com.callaren.projects.map.client.loader.api;
}
