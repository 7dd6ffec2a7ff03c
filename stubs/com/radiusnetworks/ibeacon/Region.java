/*
 * Stand-in for the Radius Networks iBeacon library's Region (a Bluetooth device, not rebuilt):
 * the beacons of a uuid, major and minor; a null part matches any.
 */
package com.radiusnetworks.ibeacon;

public class Region {
	private final String uniqueId, proximityUuid;
	private final Integer major, minor;

	public Region(final String uniqueId, final String proximityUuid, final Integer major, final Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public boolean matchesIBeacon(final IBeacon iBeacon) {
		return (proximityUuid == null || proximityUuid.equalsIgnoreCase(iBeacon.getProximityUuid()))
				&& (major == null || major == iBeacon.getMajor())
				&& (minor == null || minor == iBeacon.getMinor());
	}
}
