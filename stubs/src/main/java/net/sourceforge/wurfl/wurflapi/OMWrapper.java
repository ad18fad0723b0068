/*
 * Stand-in for the old WURFL API, which no registry here serves: reads
 * once the device file named by the system property wurfl.file, through
 * CustomWURFLHolder of net.sourceforge.wurfl:wurfl.
 */
package net.sourceforge.wurfl.wurflapi;

import net.sourceforge.wurfl.core.CustomWURFLHolder;

public class OMWrapper {

	private static ObjectsManager objectsManager;

	public static synchronized ObjectsManager getObjectsManager() {
		if (objectsManager == null) {
			objectsManager = new ObjectsManager(new CustomWURFLHolder(System.getProperty("wurfl.file"), new String[] {}));
		}
		return objectsManager;
	}
}
