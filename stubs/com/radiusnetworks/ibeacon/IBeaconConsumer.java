/*
 * Stand-in for the Radius Networks iBeacon library's IBeaconConsumer (a Bluetooth device, not rebuilt).
 */
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {
	/**
	 * Lacks the library's context and service-binding methods.
	 */
	public void onIBeaconServiceConnect();
}
