/*
 * Stand-in for the old WURFL API, which no registry here serves: holds
 * the managers of one device file.
 */
package net.sourceforge.wurfl.wurflapi;

import net.sourceforge.wurfl.core.WURFLHolder;

public class ObjectsManager {

	private UAManager uaManager;
	private CapabilityMatrix capabilityMatrix;

	ObjectsManager(WURFLHolder holder) {
		uaManager = new UAManager(holder.getWURFLManager());
		capabilityMatrix = new CapabilityMatrix(holder.getWURFLUtils());
	}

	public UAManager getUAManager() {
		return uaManager;
	}

	public CapabilityMatrix getCapabilityMatrix() {
		return capabilityMatrix;
	}
}
