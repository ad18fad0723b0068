/*
 * Stand-in for the old WURFL API, which no registry here serves: finds
 * a device's id for a user agent through net.sourceforge.wurfl:wurfl.
 */
package net.sourceforge.wurfl.wurflapi;

import net.sourceforge.wurfl.core.WURFLManager;

public class UAManager {

	private WURFLManager manager;

	UAManager(WURFLManager manager) {
		this.manager = manager;
	}

	public String getDeviceIDFromUALoose(String userAgent) {
		return manager.getDeviceForRequest(userAgent).getId();
	}
}
