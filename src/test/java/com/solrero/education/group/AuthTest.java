/*
 * Exercises sign-in to a protected page against the server from Host.server(), through the home of
 * the main activity reached by Host.home(). open() taps entry 5 of the home list and waits for one
 * of two outcomes. If the sign-in form R.id.auth is shown, it returns null; if the page's web view
 * loads data first, it returns that HTML. signIn() fills the form and submits it. It returns the
 * message-bar text on failure, or the loaded HTML on success. The server's received map shows
 * which requests the app actually sent.
 */
package com.solrero.education.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import server.AppsBuilderServer;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
	private static final int LOGOUT = AppsBuilderApplication.MENU_LOGOUT;
	private AppsBuilderServer server;
	private AppsBuilderMain a;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		a = Host.home();
	}

	/**
	 * Null when the form is absent or hidden, so callers can use it directly in wait conditions.
	 */
	private View auth() {
		View v = a.findViewById(R.id.auth);
		return v != null && v.isShown() ? v : null;
	}

	private String open() throws Exception {
		// The web view is taken from the fragment the tap opened before waiting, so the wait
		// watches that exact view.
		ShadowWebView w = shadowOf(PageTest.web(Host.tap(a, 5)));
		Host.waitFor(() -> auth() != null || w.getLastLoadDataWithBaseURL() != null);
		return auth() != null ? null : w.getLastLoadDataWithBaseURL().data;
	}

	private String signIn(final String user, final String password) throws Exception {
		((EditText) auth().findViewById(R.id.username)).setText(user);
		((EditText) auth().findViewById(R.id.password)).setText(password);
		auth().findViewById(R.id.ok).performClick();
		ShadowWebView w = shadowOf(PageTest.web(Host.page(a)));
		TextView m = (TextView) a.findViewById(R.id.mbMessage);
		// Ends on whichever comes first: the failure message in the bar, or the page's HTML.
		Host.waitFor(() -> w.getLastLoadDataWithBaseURL() != null || m.isShown());
		return m.isShown() ? m.getText().toString() : w.getLastLoadDataWithBaseURL().data;
	}

	/** Page sign-in: a wrong password fails and asks again; the right one shows the page, is remembered, and logout signs out. */
	@Test
	public void signIn() throws Exception {
		assertNull(open());
		assertEquals("Login failed. Please check your credentials and try again", signIn("alice", "x"));
		// The looper is advanced before the second try because signIn returns as soon as the bar
		// is shown, and it must not read the first failure's bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(signIn("alice", "wonderland").startsWith("<h1>Students area</h1>"));
		a.onBackPressed();
		// A second open goes straight to the HTML without the form, so the sign-in was remembered.
		assertNotNull(open());
		a.onBackPressed();
		assertTrue(Host.menu(a).findItem(LOGOUT).isVisible());
		shadowOf(a).clickMenuItem(LOGOUT);
		Host.waitFor(() -> server.received.containsKey("logout"));
		// After logout the item is gone from the rebuilt menu and the form is asked for again.
		assertNull(Host.menu(a).findItem(LOGOUT));
		assertNull(open());
	}

	/** Facebook sign-in: the session opens, the page shows, the token is registered and the profile kept; logout closes the session. */
	@Test
	public void facebook() throws Exception {
		AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		assertNull(open());
		View facebook = auth().findViewById(R.id.facebook);
		assertTrue(facebook.isShown());
		facebook.performClick();
		// Robolectric does not run the login activity that the Facebook button starts. The test
		// answers that started-for-result intent itself with RESULT_OK and an access token extra.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(Session.ACCESS_TOKEN, "token1"));
		ShadowWebView w = shadowOf(PageTest.web(Host.page(a)));
		// Waits for both the page load and the stored user profile, which may arrive in either
		// order.
		Host.waitFor(() -> w.getLastLoadDataWithBaseURL() != null && app.getUserProfile(a).length() > 0);
		assertEquals("token1", server.received.get("facebook").get(0).get("token"));
		a.onBackPressed();
		shadowOf(a).clickMenuItem(LOGOUT);
		// Logout through the menu must close the SDK's active session.
		assertTrue(Session.getActiveSession().isClosed());
	}
}
