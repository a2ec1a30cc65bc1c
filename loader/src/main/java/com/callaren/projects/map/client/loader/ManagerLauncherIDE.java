/*
 * Passes ManagerLoader.launchApp a config URL resolved next to ManagerLauncher, a built-in
 * client.txt-style property set and fixed login values. This lets the manager start without a
 * packaged client.txt.
 */
package com.callaren.projects.map.client.loader;

import java.util.Properties;

/**
 * Starts the manager from the IDE with fixed start arguments.
 */
public class ManagerLauncherIDE {

	public static void main(String []args) throws Exception {
		System.out.println("ManagerLauncher starting (IDE)...");
		ManagerLoader.launchApp(ManagerLauncher.class.getResource("config").toExternalForm() // configPath
				, createClientTxtCi()
				, "XXXXXXX" // optLogin
				, "XXXXXXX" // optPassword
				);
	}

	/**
	 * Each builder returns a new Properties with the same three keys, differing only in version
	 * and install group; the internal group is a lowercase, space-free form of the display group.
	 */
	private static Properties createClientTxtLocal() {
		Properties p = new Properties();
		p.put("clientVersion", "4.0.1");
		p.put("clientInstallGroup", "lokal");
		p.put("clientInstallGroupInternal", "local");
		return p;
	}

	private static Properties createClientTxtCi() {
		Properties p = new Properties();
		p.put("clientVersion", "4.2");
		p.put("clientInstallGroup", "CI");
		p.put("clientInstallGroupInternal", "ci");
		return p;
	}

	private static Properties createClientTxtBeta() {
		Properties p = new Properties();
		p.put("clientVersion", "4.0.12");
		p.put("clientInstallGroup", "Beta");
		p.put("clientInstallGroupInternal", "beta");
		return p;
	}
}
