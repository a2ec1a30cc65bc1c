/*
 * Command-line entry point that hands all startup work to ManagerLoader.launchApp.
 */
package com.callaren.projects.map.client.loader;

public class ManagerLauncher {

	public static void main(String []args) throws Exception {
		System.out.println("ManagerLauncher starting...");
		ManagerLoader.launchApp();
	}

}
