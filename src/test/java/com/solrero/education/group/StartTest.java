/*
 * Tests the app's start against the local test server. A normal start goes from the splash to the
 * mailing-list prompt, then the promo, then the home list, and leaves the app JSON and beacons
 * stored. Leaving or rotating during the splash must not stop that sequence. With an app id the
 * server doesn't know, the cached JSON alone drives the home, and without a cache the start ends
 * in a message.
 */
package com.solrero.education.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		Host.server();
	}

	/** Splash, app JSON cached, mailing list, promo, beacons stored, home list. */
	@Test
	public void startsToHome() throws Exception {
		AppsBuilderMain a = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		Host.waitFor(() -> a.findViewById(R.id.login) != null);
		// Host.screen gives the text on screen, where the mailing-list prompt must be the first
		// step after the splash.
		assertTrue(Host.screen(a).contains("Join our mailing list"));
		a.findViewById(R.id.login).findViewById(R.id.cancel).performClick();
		Host.waitFor(() -> a.findViewById(R.id.promopopupContainer) != null);
		WebView promo = a.findViewById(R.id.promopopupContainer).findViewById(R.id.content);
		assertTrue(shadowOf(promo).getLastLoadDataWithBaseURL().data.contains("Summer courses"));
		a.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		ListView list = home(a);
		// The home has seven top-level entries. The adapter's items are the JSONObjects of the
		// app's categories, as item 6 shows.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("About us", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Courses", ((JSONObject) list.getAdapter().getItem(6)).getString("title"));
		// The whole app JSON is cached, including entries deeper than the home list.
		assertTrue(Utilities.getCacheJsonFile(a).contains("Students area"));
		DBBeaconsAdapter db = new DBBeaconsAdapter(a).open();
		// Two enabled beacons come from the app JSON. The database is closed afterwards so the
		// next test can open it.
		assertEquals(2, db.getAllBeaconsEnabled().getCount());
		db.close();
	}

	/** Leaving the app, or rotating it, during the splash delay: the start goes on to the mailing list. */
	@Test
	public void leaveOrRotateDuringSplash() throws Exception {
		ActivityController<AppsBuilderMain> left = Robolectric.buildActivity(AppsBuilderMain.class).setup();
		// Pausing, saving state and stopping imitates the user leaving the app while the splash is
		// shown.
		left.pause().saveInstanceState(new Bundle()).stop();
		// Real time passes beyond the splash delay while the activity is stopped. Then the main
		// looper runs whatever was posted in that time.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		AppsBuilderMain a = left.restart().start().resume().get();
		Host.waitFor(() -> Host.screen(a).contains("Join our mailing list"));
		// recreate() destroys and rebuilds the activity, as a rotation does.
		ActivityController<AppsBuilderMain> rotated = Robolectric.buildActivity(AppsBuilderMain.class).setup().recreate();
		Thread.sleep(1500);
		Host.waitFor(() -> Host.screen(rotated.get()).contains("Join our mailing list"));
	}

	/** Server unreachable (an app id it doesn't know): the cached app JSON gives the home; no cache, a message. */
	@Test
	@Config(application = Host.App.class)
	public void unreachableServer() throws Exception {
		// The server doesn't know id 999, so fetching the app fails and the cache is the only
		// source.
		Host.App.strings.put(R.string.app_id, "999");
		AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		app.setAppId(null, 999);
		// Seeds the cache with a single-category app whose title the home must show.
		Utilities.setCacheJsonFile(app, "{\"categories\":[{\"title\":\"Cached page\"}]}");
		AppsBuilderMain a = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		assertEquals("Cached page", ((TextView) home(a).getChildAt(0).findViewById(R.id.title)).getText().toString());
		// Deleting app.json leaves nothing cached, so the second start has nothing to fall back
		// on.
		assertTrue(Utilities.getCacheFile(app, "app.json").delete());
		AppsBuilderMain b = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		Host.waitFor(() -> b.findViewById(R.id.mbMessage) != null && b.findViewById(R.id.mbMessage).isShown());
		assertEquals("Unable to load the app. Check your internet connection.",
				((TextView) b.findViewById(R.id.mbMessage)).getText().toString());
		// No home list is built when there is no app JSON at all.
		assertNull(b.findViewById(android.R.id.list));
	}

	private static ListView home(final AppsBuilderMain a) throws Exception {
		// The list is created and filled asynchronously, so the wait needs both its existence and
		// a laid-out row.
		Host.waitFor(() -> a.findViewById(android.R.id.list) != null && ((ListView) a.findViewById(android.R.id.list)).getChildCount() > 0);
		return a.findViewById(android.R.id.list);
	}
}
