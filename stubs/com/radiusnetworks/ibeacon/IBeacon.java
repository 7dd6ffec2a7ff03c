/*
 * Stand-in for the Radius Networks iBeacon library's IBeacon (a Bluetooth device, not rebuilt):
 * one sighting of a beacon, with the signal it was heard at.
 */
package com.radiusnetworks.ibeacon;

public class IBeacon {
	private final String proximityUuid;
	private final int major, minor, txPower, rssi;

	public IBeacon(final String proximityUuid, final int major, final int minor, final int txPower, final int rssi) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.txPower = txPower;
		this.rssi = rssi;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getTxPower() {
		return txPower;
	}

	public int getRssi() {
		return rssi;
	}

	/** Metres by free-space path loss; -1 when no signal was measured. */
	public double getAccuracy() {
		// The library computes this with a fitted curve instead.
		return rssi == 0 ? -1.0 : Math.pow(10.0, (txPower - rssi) / 20.0);
	}
}
