/*
 * Checks how the application stores the beacons of its app JSON in the local database, and how
 * BeaconsService ranges them and posts notifications. store() loads the JSON, by default the
 * sample app file under stubs. It switches Bluetooth on or off and hands the JSON to the
 * application. rows() reads the beacons table back. service() creates and starts the service,
 * answering its bind to the server-services intent. heard() feeds one scan result to the beacon
 * manager and reports whether a notification with that beacon's id now exists.
 */
package com.solrero.education.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.solrero.education.group.Other.DatabaseHelper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeaconsTest.Target19Context.class)
public class BeaconsTest {
	/** Android lets a target-19 app bind an implicit service intent (BeaconsService does); Robolectric refuses. */
	@Implements(className = "android.app.ContextImpl")
	public static class Target19Context extends ShadowContextImpl {
		/**
		 * Left empty, so implicit service intents pass instead of being rejected.
		 */
		@Override
		protected void validateServiceIntent(final Intent intent) {
		}
	}

	private AppsBuilderApplication app;
	private NotificationManager notes;

	@Before
	public void start() throws Exception {
		Host.server();
		// The beacon manager's static singleton is cleared by reflection; otherwise
		// getInstanceForApplication would hand back a manager from an earlier test, tied to that
		// test's application.
		Field field = IBeaconManager.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		// Notifications are enabled so that heard() can observe them.
		app.enableBluetoothNotification(app, true);
		notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The beacons are added, updated and disabled; with Bluetooth on the service binds once, however often started, ranges the enabled ones and notifies. */
	@Test
	public void storedAndRanged() throws Exception {
		JSONObject json = store(null, true);
		// Each row is id, enabled flag and message, in cursor order.
		assertEquals("1,1,Welcome to the library;2,1,The canteen is open;", rows());
		JSONArray beacons = json.getJSONArray("beacons");
		beacons.getJSONObject(0).put("message", "Moved");
		// Dropping the second beacon from the JSON keeps its row but sets enabled to 0, as the
		// next check shows.
		beacons.remove(1);
		store(json, true);
		assertEquals("1,1,Moved;2,0,The canteen is open;", rows());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AppsBuilderApplication.AB_BEACONS_SERVICES, started.getAction());
		// A second start command, with start id 2; the service must still have bound only once.
		service(started).onStartCommand(started, 0, 2);
		// An rssi equal to the -59 tx power that heard() gives puts the beacon at about 1 m.
		Host.waitFor(() -> heard(1, -59));
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertEquals("Moved", shadowOf(shadowOf(notes).getNotification("ibeacon", 1)).getContentText());
		// Beacon 2 is disabled, so even a near signal posts nothing.
		assertFalse(heard(2, -59));
		// Repeating a scan must leave no database cursor open.
		assertEquals(List.of(), Host.leakedCursors(() -> heard(1, -59)));
	}

	/** Short beacons notify within 2 m, medium ones within 5 m, once per timeout. */
	@Test
	public void distance() throws Exception {
		store(null, true);
		service(shadowOf(app).getNextStartedService());
		// At -70 the reading is weaker than the tx power, so farther away: beacon 2 notifies and
		// beacon 1 does not.
		Host.waitFor(() -> heard(2, -70));
		assertFalse(heard(1, -70));
		assertTrue(heard(1, -59));
		// Once the notifications are cancelled, hearing the same beacons again inside the timeout
		// must not post them again.
		notes.cancelAll();
		assertFalse(heard(1, -59));
		assertFalse(heard(2, -70));
	}

	/** With Bluetooth off the service is not started; 3 km away from the beacons it stops itself. */
	@Test
	public void outOfArea() throws Exception {
		store(null, false);
		// With Bluetooth off, store() starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		Location far = new Location("gps");
		far.setLatitude(45.0973);
		far.setLongitude(7.6869);
		// A last known GPS fix far from the beacons; the service is then started directly with its
		// action intent.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", far);
		BeaconsService service = service(new Intent(AppsBuilderApplication.AB_BEACONS_SERVICES));
		Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	private JSONObject store(JSONObject json, final boolean bluetooth) throws Exception {
		// The path is relative, so the tests must run from the project root.
		if (json == null) json = new JSONObject(Files.readString(Paths.get("stubs/server/data/apps/1.json")));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
		AppsBuilderApplication.setJsonApp(app, json);
		// beacons() gets a throwaway activity and a no-op callback; only its effect on the
		// database and the service matters here.
		app.beacons(Robolectric.buildActivity(Activity.class).setup().get(), r -> {});
		return json;
	}

	private String rows() {
		DatabaseHelper db = new DatabaseHelper(app);
		Cursor c = db.getReadableDatabase().rawQuery("select _id,enabled,message from beacons", null);
		String rows = "";
		while (c.moveToNext()) rows += c.getInt(0) + "," + c.getInt(1) + "," + c.getString(2) + ";";
		c.close();
		db.close();
		return rows;
	}

	private BeaconsService service(final Intent intent) {
		// A bind to AB_SERVER_SERVICES is answered with a Messenger on the main looper, so the
		// service's bind succeeds within Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AppsBuilderApplication.AB_SERVER_SERVICES),
				new ComponentName("ab", "Host"), new Messenger(new Handler(Looper.getMainLooper())).getBinder());
		// Creates the service and delivers start id 1 with no flags; callers may send further
		// start commands to the returned object.
		return Robolectric.buildService(BeaconsService.class, intent).create().startCommand(0, 1).get();
	}

	private boolean heard(final int id, final int rssi) {
		// One scan result: a beacon with major 1, minor set to the given id, tx power -59 and the
		// given rssi.
		IBeaconManager.getInstanceForApplication(app).onScan(Arrays.asList(new IBeacon("2F234454-CF6D-4A0F-ADF2-F4911BA9FFA6", 1, id, -59, rssi)));
		return shadowOf(notes).getNotification("ibeacon", id) != null;
	}
}
