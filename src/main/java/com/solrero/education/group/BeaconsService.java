/*
 * Runs beacon proximity notifications for as long as an enabled beacon's stored location passes
 * Utilities.inArea with 1.0 as its last argument. On the first start command it binds to a host
 * service found by an intent action, registers the package with it through a Messenger, and then
 * binds the iBeacon manager. The manager's connect callback starts ranging every enabled,
 * currently available beacon row and matches range results back to the database to post
 * notifications. A watcher thread checks the stored locations once a minute, and when none passes
 * it unbinds, unregisters and stops the service.
 */
package com.solrero.education.group;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.util.Collection;
import java.util.Iterator;

public class BeaconsService extends Service implements IBeaconConsumer {

	private Cursor beacons;
	/**
	 * Set on connect and cleared on disconnect, so unRegisterService calls unbindService only
	 * while a binding exists.
	 */
	private boolean boundToAbService = false;
	/**
	 * Never reset, so repeated start commands do not add more host bindings or watcher threads.
	 */
	private boolean started = false;
	private IBeaconManager iBeaconManager;

	private Messenger mService;
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			boundToAbService = true;
			mService = new Messenger(service);
			// 1 = register this application with the background services host
			Message msg = Message.obtain(null, 1);
			Bundle bb = new Bundle();
			bb.putString("application", getPackageName());
			msg.setData(bb);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// The beacon manager is created only after the host connects, which is why
			// unBindBeacons and onIBeaconServiceConnect check it for null.
			iBeaconManager = IBeaconManager.getInstanceForApplication(getApplicationContext());
			iBeaconManager.bind(BeaconsService.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			boundToAbService = false;
		}
	};

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		Log.i("XXX", "NEW BeaconsService called");
		// The system can deliver a null intent when it restarts the service, and that case starts
		// nothing.
		if (intent != null && !started) {
			started = true;
			// beacons() calls the listener at once with SUCCESS, so binding and the watcher start
			// on this thread before onStartCommand returns; the result value is not read.
			beacons(new AppsBuilderApplication.OnJobCompleteListener() {
				@Override
				public void callback(AppsBuilderApplication.ABResult success) {
					Intent bindIntent = new Intent(
							AppsBuilderApplication.AB_SERVER_SERVICES);
					bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
					
					// stop the service once no enabled beacon is in the area
					new Thread(new Runnable() {
						public void run() {
							boolean inRange = true;
							DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(getApplicationContext());
							// Each pass reopens the database and rereads the rows, so beacons that
							// are disabled or suppressed since the last pass no longer keep the
							// service alive.
							while (inRange) {
								inRange = false;
								dbHelper.open();
								beacons = dbHelper.getAllBeaconsEnabled();
								while (beacons.moveToNext()) {
									double latitude = beacons.getDouble(beacons.getColumnIndex(DBBeaconsAdapter.KEY_LATITUDE));
									double longitude = beacons.getDouble(beacons.getColumnIndex(DBBeaconsAdapter.KEY_LONGITUDE));
									// One matching row is enough to keep the loop going for
									// another minute.
									if (Utilities.inArea(getApplicationContext(), latitude, longitude, 1.0))
										inRange = true;
								}
								beacons.close();
								dbHelper.close();
								if (!inRange) {
									Log.i("XXX", "out of range");
									// Teardown order: release the beacon manager, tell the host to
									// drop this package and unbind, then stop the service.
									unBindBeacons();
									unRegisterService();
									stopSelf();
								} else {
									Log.i("XXX", "Thread is running: " + toString());
									try {
										// 60000 ms, so one check per minute.
										Thread.sleep(60000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}).start();
				}
			});
		}
		return result;
	}
	
	/**
	 * Sends code 2 only if a Messenger was ever created, because without a host connection there
	 * is nothing to unregister from.
	 */
	private void unRegisterService() {
		if (mService != null) {
			// 2 = unregister this application from the background services host
			Message msg = Message.obtain(null, 2);
			Bundle bb = new Bundle();
			bb.putString("application", getPackageName());
			msg.setData(bb);

			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (this.boundToAbService) {
				unbindService(mConnection);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can start this service but cannot bind to it.
		return null;
	}

	@Override
	public void onIBeaconServiceConnect() {
		// Runs on its own thread because it opens the database and reads every enabled row.
		new Thread(new Runnable() {
			public void run() {
				if (iBeaconManager != null) {
					if (iBeaconManager.isBound(BeaconsService.this))
						iBeaconManager.setBackgroundMode(BeaconsService.this,
							false);
						// Each foreground scan cycle lasts 1000 ms.
						iBeaconManager.setForegroundScanPeriod(1000);
						iBeaconManager.setRangeNotifier(new RangeNotifier() {
							@Override
							public void didRangeBeaconsInRegion(
									final Collection<IBeacon> iBeacons,
									Region region) {
								// An empty range result returns without opening the database.
								if (iBeacons.size() > 0) {
									Iterator<IBeacon> itr = iBeacons.iterator();
									final DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(
											getApplicationContext());
									dbHelper.open();
									while (itr.hasNext()) {
										IBeacon ibeacon = itr.next();
										Cursor cursor = dbHelper
												.getBeaconAvailable(
														ibeacon.getProximityUuid(),
														ibeacon.getMajor(),
														ibeacon.getMinor());
										// A row is returned only when uuid, major and minor match
										// and its date_available has passed. A non-positive
										// accuracy skips the beacon.
										if (cursor.getCount() > 0) {
											if (ibeacon.getAccuracy() > 0) {
												while (cursor.moveToNext()) {
													int beaconId = cursor.getInt(cursor
															.getColumnIndex(DBBeaconsAdapter.KEY_ID));
													String message = cursor
															.getString(cursor
																	.getColumnIndex(DBBeaconsAdapter.KEY_MESSAGE));
													String distance = cursor
															.getString(cursor
																	.getColumnIndex(DBBeaconsAdapter.KEY_DISTANCE));

													double beacon_distance = Utilities
															.calculateDistance(
																	ibeacon.getTxPower(),
																	ibeacon.getRssi());

													// The stored distance class sets the cut-off. For
													// example, a measured 4.2 notifies for "medium" but
													// not for "short", 6.0 notifies for neither, and
													// "long" or any other value always notifies.
													boolean send = false;
													if (distance
															.equalsIgnoreCase("long"))
														send = true;
													else if (distance
															.equalsIgnoreCase("medium")) {
														if (!(beacon_distance > 5.0))
															send = true;
													} else if (distance
															.equalsIgnoreCase("short")) {
														if (!(beacon_distance > 2.0))
															send = true;
													} else
														send = true;

													if (send) {
														// Moving date_available forward by the row's timeout
														// keeps getBeaconAvailable from matching this beacon
														// again until that time.
														dbHelper.setBeaconShowed(
																beaconId,
																cursor.getInt(cursor
																		.getColumnIndex(DBBeaconsAdapter.KEY_TIMEOUT)));

														Bundle bundle = new Bundle();
														bundle.putInt(
																"ibeacon",
																beaconId);
														Utilities
																.generateIbeaconsNotification(
																		getApplicationContext(),
																		message,
																		bundle);
													}
												}
											}
										}
										cursor.close();
									}
									dbHelper.close();
								}
							}
						});

					DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(
							getApplicationContext());
					dbHelper.open();
					Cursor beacons = dbHelper.getAllBeaconsEnabled();
					while (beacons.moveToNext()) {
						try {
							String _id = beacons.getString(beacons
									.getColumnIndex(DBBeaconsAdapter.KEY_ID));
							String uuid = beacons.getString(beacons
									.getColumnIndex(DBBeaconsAdapter.KEY_UUID));
							int major = beacons.getInt(beacons
									.getColumnIndex(DBBeaconsAdapter.KEY_MAJOR));
							int minor = beacons.getInt(beacons
									.getColumnIndex(DBBeaconsAdapter.KEY_MINOR));

							// region to monitor
							if (uuid.length() >= 36) {
								iBeaconManager
										.startRangingBeaconsInRegion(new Region(
												_id, uuid, major, minor));
							}
						} catch (RemoteException e) {
						}
					}
					beacons.close();
					dbHelper.close();
				}
			}
		}).start();
	}
	
	/**
	 * Completes immediately with SUCCESS and does no other work.
	 */
	private void beacons(AppsBuilderApplication.OnJobCompleteListener callback) {
		callback.callback(AppsBuilderApplication.ABResult.SUCCESS);
	}
	
	private void unBindBeacons() {
		if (iBeaconManager != null)
			iBeaconManager.unBind(this);
	}
}
