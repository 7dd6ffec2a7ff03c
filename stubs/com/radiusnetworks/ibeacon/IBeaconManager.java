/*
 * Stand-in for the Radius Networks iBeacon library's IBeaconManager (a Bluetooth device, not rebuilt):
 * binding connects the consumer, ranging regions are kept, and each scan's sightings reach the range
 * notifier region by region, as the radio would deliver them.
 */
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IBeaconManager {
	private static IBeaconManager instance;
	private final List<IBeaconConsumer> consumers = new CopyOnWriteArrayList<IBeaconConsumer>();
	private final List<Region> rangedRegions = new CopyOnWriteArrayList<Region>();
	private RangeNotifier rangeNotifier;
	private long foregroundScanPeriod = 1100;

	public static synchronized IBeaconManager getInstanceForApplication(final Context context) {
		if (instance == null) instance = new IBeaconManager();
		return instance;
	}

	public void bind(final IBeaconConsumer consumer) {
		consumers.add(consumer);
		// Connects at once; the library connects only once its service is bound.
		consumer.onIBeaconServiceConnect();
	}

	public void unBind(final IBeaconConsumer consumer) {
		consumers.remove(consumer);
		if (consumers.isEmpty()) rangedRegions.clear();
	}

	public boolean isBound(final IBeaconConsumer consumer) {
		return consumers.contains(consumer);
	}

	public boolean setBackgroundMode(final IBeaconConsumer consumer, final boolean backgroundMode) {
		// The mode is ignored.
		return isBound(consumer);
	}

	public void setForegroundScanPeriod(final long period) {
		foregroundScanPeriod = period;
	}

	public void setRangeNotifier(final RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	public void startRangingBeaconsInRegion(final Region region) throws RemoteException {
		rangedRegions.add(region);
	}

	/** One scan of the radio: the sightings of each ranged region reach the range notifier. */
	public void onScan(final Collection<IBeacon> sightings) {
		for (Region region : rangedRegions) {
			List<IBeacon> inRegion = new ArrayList<IBeacon>();
			for (IBeacon iBeacon : sightings) {
				if (region.matchesIBeacon(iBeacon)) inRegion.add(iBeacon);
			}
			if (rangeNotifier != null) rangeNotifier.didRangeBeaconsInRegion(inRegion, region);
		}
	}
}
