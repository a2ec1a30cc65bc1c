/*
 * Contract with one operation that takes string key-value parameters.
 */
package com.callaren.projects.map.client.loader.api;

import java.util.Map;

public interface ManagerAppService {

	/**
	 * Declared to throw any exception, so callers must handle failure.
	 */
	void launchPlugin(Map<String, String> params) throws Exception;
}
