/*
 * Stand-in for the Radius Networks iBeacon library's RangeNotifier (a Bluetooth device, not rebuilt).
 */
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
	public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
