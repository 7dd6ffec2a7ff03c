/*
 * Robolectric tests of the sign-in form shown when the app runs in demo mode, with the local test
 * server started by Host.server(). Each test fills the form through ok() and then waits on views
 * that appear asynchronously. message() reads the message bar, and idle() advances the main looper
 * so that delayed work runs before the next step. mailingList() marks the point where the chosen
 * app's own start has begun. Sign-in lists the user's apps, "test"/"test" opens an App ID form,
 * and bad input brings the form back.
 */
package com.solrero.education.group;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.App.class)
public class PreviewTest {
	private AppsBuilderMain a;

	@Before
	public void setUp() throws Exception {
		Host.server();
		// Put into Host.App.strings before the activity is built, so that setup() already reads
		// "1" for R.string.demo and opens on the sign-in form.
		Host.App.strings.put(R.string.demo, "1");
		a = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
	}

	/** Sign-in, the user's apps listed with their icons, a tap loads that app. */
	@Test
	public void signIn() throws Exception {
		assertEquals("Sign-in to Solrero Education Group", text(a.findViewById(R.id.login), R.id.message));
		ok("demo", "secret");
		// The list is filled asynchronously, so the wait needs both the list to exist and at least
		// one row to be laid out.
		Host.waitFor(() -> a.findViewById(android.R.id.list) != null && ((ListView) a.findViewById(android.R.id.list)).getChildCount() > 0);
		ListView list = a.findViewById(android.R.id.list);
		assertEquals("Solrero Education Group", text(list.getChildAt(0), R.id.title));
		File icons = new File(a.getCacheDir(), "appsbuilder_1/images");
		// Icons for app 1 are written under the cache dir in appsbuilder_1/images; one file there
		// shows that a download finished before the tap.
		Host.waitFor(() -> icons.list() != null && icons.list().length > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		mailingList();
	}

	/** App ID form; clear cache; a good ID loads that app from the server given, both remembered. */
	@Test
	public void appId() throws Exception {
		// These credentials switch the form to App ID entry, with the code field prefilled with
		// the default server address.
		ok("test", "test");
		View form = a.findViewById(R.id.login);
		assertEquals("Application ID:", text(form, R.id.message));
		assertEquals("http://localhost:8089", text(form, R.id.code));
		File icons = new File(a.getCacheDir(), "appsbuilder_1/images");
		icons.mkdirs();
		new File(icons, "icon").createNewFile();
		form.findViewById(R.id.clear_cache).performClick();
		// The folder is emptied before performClick returns, but the confirmation reaches the
		// message bar later, hence the wait on the next line.
		assertEquals(0, icons.list().length);
		Host.waitFor(() -> "Cache cleared.".equals(message()));
		// Lets the message bar's delayed work run for five seconds of looper time before the form
		// is used again.
		idle();
		((EditText) form.findViewById(R.id.code)).setText("http://127.0.0.1:8089");
		// On the App ID form, the username field holds the ID. A null password leaves the password
		// field as it is.
		ok("1", null);
		mailingList();
		assertTrue(Utilities.getCacheJsonFile(a).contains("http://127.0.0.1:8089/files/"));
		assertEquals("1", a.getPreferences(Context.MODE_PRIVATE).getString("test_app_id", ""));
		assertEquals("http://127.0.0.1:8089", a.getPreferences(Context.MODE_PRIVATE).getString("test_server", ""));
	}

	/** Refused: an empty field, wrong credentials, an empty or zero App ID; the form comes back. */
	@Test
	public void refusals() throws Exception {
		View login = a.findViewById(R.id.login);
		ok("demo", "");
		assertEquals("This field is required", ((EditText) login.findViewById(R.id.password)).getError().toString());
		assertEquals("Please insert username and password.", message());
		idle();
		assertTrue(login.isShown());
		ok("demo", "wrong");
		Host.waitFor(() -> message().startsWith("Failed loading apps list"));
		idle();
		ok("test", "test");
		// Both an empty ID and "0" are refused. After each refusal the form must be shown again.
		for (String id : new String[] { "", "0" }) {
			ok(id, null);
			Host.waitFor(() -> "Please insert a valid App ID.".equals(message()));
			idle();
			assertTrue(a.findViewById(R.id.login).isShown());
		}
		// No page was put into frameLayout by any of the refused attempts.
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.frameLayout)).getChildCount());
	}

	private void ok(final String username, final String password) {
		View login = a.findViewById(R.id.login);
		((EditText) login.findViewById(R.id.username)).setText(username);
		// Null means the field is left untouched, which ok("1", null) relies on.
		if (password != null) ((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.ok).performClick();
	}

	private void mailingList() throws Exception {
		Host.waitFor(() -> a.findViewById(R.id.login) != null && a.findViewById(R.id.login).isShown()
				&& text(a.findViewById(R.id.login), R.id.message).startsWith("Join our mailing list"));
	}

	private String message() {
		View bar = a.findViewById(R.id.mbContainer);
		// Returns "" when the bar is missing or hidden, so callers can use equals or startsWith
		// without a null check.
		return bar != null && bar.isShown() ? text(bar, R.id.mbMessage) : "";
	}

	private static String text(final View view, final int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}
}
