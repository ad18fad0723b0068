/*
 * Stand-in for the WURFL engine API, which no registry here serves:
 * finds a device for a user agent.
 */
package net.sourceforge.wurfl.core;

public interface WURFLEngine {

	Device getDeviceForRequest(String userAgent);
}
