/*
 * Tests push messaging through GCMIntentService. gcm() hands registration and message intents
 * straight to the service, as GCM would. The test server records what the app reports in
 * server.received. One test follows registration, notification and opening. The other stops the
 * server to check that an unreported registration is undone on the next start.
 */
package com.solrero.education.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppsBuilderServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private AppsBuilderServer server;
	private Application app;

	@Before
	public void start() throws Exception {
		// The server is kept so its received requests can be read and so it can be stopped.
		server = Host.server();
		app = RuntimeEnvironment.getApplication();
	}

	/** The start asks GCM, its registration reaches the server; a message is notified and opening it shows it in push mode. */
	@Test
	public void push() throws Exception {
		Robolectric.buildActivity(AppsBuilderMain.class).setup();
		// Starting the main activity asks GCM for a registration by starting a service with the
		// REGISTER action.
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
		gcm(new Intent(REGISTRATION).putExtra("registration_id", "reg-42"));
		// The first request recorded under "push" carries the id as "registrationid".
		assertEquals("reg-42", server.received.get("push").get(0).get("registrationid"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		gcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("pushid", "7")
				.putExtra("message", "{\"message\":\"Snow day\",\"open\":\"\"}"));
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Snow day", shadowOf(n).getContentText());
		// Masks out other flags, so only auto-cancel and lights are checked.
		assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS, n.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS));
		// Relaunching with the intent saved in the notification's PendingIntent opens the message
		// as a user tap would.
		Robolectric.buildActivity(AppsBuilderMain.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
		// Opening message 7 marks it read in the app's shared preferences under push_read_7.
		assertTrue(app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getBoolean("push_read_7", false));
		assertEquals("Snow day", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Server unreachable: the registration is not taken as reported, and the next start unregisters from GCM. */
	@Test
	public void serverDown() throws Exception {
		server.stop();
		try {
			gcm(new Intent(REGISTRATION).putExtra("registration_id", "reg-42"));
			assertFalse(GCMRegistrar.isRegisteredOnServer(app));
			Robolectric.buildActivity(AppsBuilderMain.class).setup();
			// The next start unregisters, which empties the stored id. The wait is needed because
			// this runs asynchronously.
			Host.waitFor(() -> GCMRegistrar.getRegistrationId(app).isEmpty());
		} finally {
			Field field = Host.class.getDeclaredField("server");
			field.setAccessible(true);
			// Host keeps its server in a static field. Clearing it makes Host.server() start a
			// fresh server for later tests, since this one was stopped.
			field.set(null, null);
			Host.server();
		}
	}

	private void gcm(final Intent intent) {
		// handleIntent runs the service's work on the test thread, so its effects are visible when
		// gcm returns.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}
}
