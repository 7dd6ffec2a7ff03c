/*
 * Tests the promo popup. On a normal start, the mailing-list prompt is cancelled and the popup
 * then shows the server's HTML for app 1 in its web view. Closing the popup leads on to the home
 * list. With app id 2, promoPopup still calls its callback but adds no popup.
 */
package com.solrero.education.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {
	@Before
	public void start() throws Exception {
		Host.server();
	}

	/** At start the server's promo for app 1 shows in the web view; OK closes it and the home follows. */
	@Test
	public void promo() throws Exception {
		Activity activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		Host.waitFor(() -> activity.findViewById(R.id.login) != null);
		// Cancelling the mailing-list prompt is what lets the start move on to the promo.
		activity.findViewById(R.id.login).findViewById(R.id.cancel).performClick();
		Host.waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
		View popup = activity.findViewById(R.id.promopopupContainer);
		assertTrue(popup.isShown());
		// The loaded HTML must match the server's file exactly.
		assertEquals(Files.readString(Paths.get("stubs/server/data/promo/1.html")),
				shadowOf((WebView) popup.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
		popup.findViewById(R.id.mbButton).performClick();
		assertFalse(popup.isShown());
		Host.waitFor(() -> activity.findViewById(android.R.id.list) != null
				&& ((ListView) activity.findViewById(android.R.id.list)).getChildCount() > 0);
	}

	/** No promo for the app: the callback is called and nothing is shown. */
	@Test
	public void none() throws Exception {
		// A plain Activity keeps AppsBuilderMain's own start sequence out of this test. App id 2
		// is one the server has no promo for.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		app.setAppId(activity, 2);
		boolean[] done = { false };
		app.promoPopup(activity, r -> done[0] = true);
		Host.waitFor(() -> done[0]);
		// Runs any UI work posted by the callback, so the null check sees the final state.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.findViewById(R.id.promopopupContainer));
	}
}
