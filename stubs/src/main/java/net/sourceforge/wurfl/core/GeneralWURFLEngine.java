/*
 * Stand-in for the WURFL engine API, which no registry here serves:
 * reads the device file and its patches through CustomWURFLHolder of
 * net.sourceforge.wurfl:wurfl and hands each look-up on to it.
 */
package net.sourceforge.wurfl.core;

public class GeneralWURFLEngine implements WURFLEngine {

	private WURFLManager manager;

	public GeneralWURFLEngine(String root, String[] patches) {
		manager = new CustomWURFLHolder(root, patches).getWURFLManager();
	}

	public Device getDeviceForRequest(String userAgent) {
		return manager.getDeviceForRequest(userAgent);
	}
}
