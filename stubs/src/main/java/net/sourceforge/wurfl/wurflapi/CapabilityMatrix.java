/*
 * Stand-in for the old WURFL API, which no registry here serves: reads a
 * device's capability, with its fall-backs, through net.sourceforge.wurfl:wurfl.
 */
package net.sourceforge.wurfl.wurflapi;

import net.sourceforge.wurfl.core.WURFLUtils;

public class CapabilityMatrix {

	private WURFLUtils utils;

	CapabilityMatrix(WURFLUtils utils) {
		this.utils = utils;
	}

	public String getCapabilityForDevice(String deviceId, String capability) {
		return utils.getDeviceById(deviceId).getCapability(capability);
	}
}
