/*
 * Drives the mailing-list invitation that the main activity shows at start, using the server from
 * Host.server(). start() waits for the email field and checks the invitation text. answer() types
 * an email and clicks OK or Cancel inside the login view. It then captures the message bar's text
 * if the bar is shown, and afterwards advances the looper five seconds. The server's received map
 * records what the app sent.
 */
package com.solrero.education.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AppsBuilderServer;

@RunWith(RobolectricTestRunner.class)
public class MailingListTest {
	private AppsBuilderServer server;
	private AppsBuilderMain activity;

	@Before
	public void start() throws Exception {
		server = Host.server();
		activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		Host.waitFor(() -> shown(R.id.email));
		assertEquals("Join our mailing list to hear about open days.", text(R.id.message));
	}

	/** A valid email is registered on the server and thanked, the start goes on, and the next start does not ask. */
	@Test
	public void join() throws Exception {
		assertEquals("Thank you for joining!", answer("pupil@example.com", R.id.ok));
		Host.waitFor(() -> server.received.containsKey("mailing_list"));
		assertEquals("pupil@example.com", server.received.get("mailing_list").get(0).get("email"));
		Host.waitFor(() -> shown(R.id.promopopupContainer));
		// A second launch in the same application: the stored flag makes it skip the invitation
		// and go to the promo.
		activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		Host.waitFor(() -> shown(R.id.promopopupContainer));
		assertNull(activity.findViewById(R.id.login));
	}

	/** An empty or @-less email is refused and nothing is sent; Cancel stops the asking and the start goes on. */
	@Test
	public void refuse() throws Exception {
		// An empty email and one without @.
		for (String email : new String[] { "", "pupil.example.com" }) {
			assertEquals("Please insert a valid email.", answer(email, R.id.ok));
			assertTrue(shown(R.id.email));
		}
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Refused emails leave the application unregistered.
		assertFalse(app.getMailingListRegistered());
		// Cancel with an empty field still marks the application registered, yet nothing reaches
		// the server.
		answer("", R.id.cancel);
		Host.waitFor(() -> shown(R.id.promopopupContainer));
		assertTrue(app.getMailingListRegistered());
		assertNull(server.received.get("mailing_list"));
	}

	private String answer(final String email, final int button) {
		((TextView) activity.findViewById(R.id.email)).setText(email);
		activity.findViewById(R.id.login).findViewById(button).performClick();
		// The bar's text is read before idling, since the five seconds that follow may hide it.
		String bar = shown(R.id.mbContainer) ? text(R.id.mbMessage) : "";
		// Lets the bar from this answer go away, so the next answer reads its own message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return bar;
	}

	private boolean shown(final int id) {
		return activity.findViewById(id) != null && activity.findViewById(id).isShown();
	}

	private String text(final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
