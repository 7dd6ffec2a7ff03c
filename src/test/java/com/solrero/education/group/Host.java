package com.solrero.education.group;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrero.education.group.Other.MessageBar;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import server.AppsBuilderServer;

/** The app's host for the tests: the stand-in server at baseurl, the main looper, what the screen shows. */
public class Host {
	/**
	 * The app's baseurl and the icon URL in KmlTest both point to this port.
	 */
	static final int PORT = 8089;
	private static AppsBuilderServer server;

	/** The stand-in server with the example data, started once; the app's static state made new. */
	static AppsBuilderServer server() throws Exception {
		// The server is started once and shared by all tests; only its received requests and the
		// app's statics are reset per call.
		if (server == null) server = AppsBuilderServer.start(PORT, new File("stubs/server/data"));
		// These static fields keep their values from one test to the next. A renamed field fails
		// here with NoSuchFieldException.
		for (String name : new String[] { "jsonApp", "mImageLoader", "requestImgQueue", "mLocationClient" })
			set(AppsBuilderApplication.class, name, null);
		set(AppsBuilderApplication.class, "APP_ID", 0);
		set(MessageBar.class, "instance", null);
		// This way a test's containsKey checks see only requests made during that test.
		server.received.clear();
		// Cleared so strings overridden through App do not leak into the next test.
		App.strings.clear();
		return server;
	}

	private static void set(final Class<?> type, final String name, final Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, at most 20 s. */
	static void waitFor(final Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			// Thrown as AssertionError so that AppsBuilderStart.step can catch a step that never
			// shows.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// idle runs the main-thread tasks already posted; the sleep lets network and other
			// background threads get on.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The cursors that the run left open, as StrictMode reports them once they are collected. */
	static List<String> leakedCursors(final Callable<?> run) throws Exception {
		List<String> leaks = new ArrayList<>();
		// Collecting before the policy is set keeps leaks from earlier code out of this run's
		// list.
		collect();
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.penaltyListener(Runnable::run, v -> leaks.add(v.getMessage())).build());
		run.call();
		collect();
		// LAX is restored so later tests report nothing.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		return leaks;
	}

	private static void collect() {
		// One gc pass may not finalize every unreachable cursor, so several are run.
		for (int i = 0; i < 5; i++) {
			System.gc();
			System.runFinalization();
		}
	}

	/** AppsBuilderMain launched to its home, the mailing list taken as answered and the promo closed with OK. */
	static AppsBuilderMain home() throws Exception {
		((AppsBuilderApplication) RuntimeEnvironment.getApplication()).setMailingListRegistered(true);
		AppsBuilderMain a = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		waitFor(() -> a.findViewById(R.id.promopopupContainer) != null);
		// The promo is closed with its OK button, as a user would.
		a.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		return a;
	}

	/** The fragment shown in frameLayout. */
	static Fragment page(final AppsBuilderMain a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
	}

	/** Taps entry n of the list shown in frameLayout, as the user would; the fragment it opens. */
	static Fragment tap(final AppsBuilderMain a, final int n) throws Exception {
		// The list fragment counts only once it has a view and its list has an adapter.
		waitFor(() -> page(a) instanceof AppsBuilderFragment && page(a).getView() != null
				&& ((ListView) page(a).getView().findViewById(android.R.id.list)).getAdapter() != null);
		Fragment list = page(a);
		ListView l = (ListView) list.getView().findViewById(android.R.id.list);
		// getView builds a new row for position n; position and id are both n.
		l.performItemClick(l.getAdapter().getView(n, null, l), n, n);
		// The tap is done only when a different fragment with a view has replaced the list.
		waitFor(() -> page(a) != list && page(a).getView() != null);
		return page(a);
	}

	/** The activity's options menu, made anew as its action bar makes it. */
	static Menu menu(final AppsBuilderMain a) {
		// The menu is rebuilt and the looper idled so it reflects the current state, for example
		// after login or logout.
		a.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getOptionsMenu();
	}

	/** The visible texts of the activity, and what each web view loaded. */
	static String screen(final Activity activity) {
		StringBuilder out = new StringBuilder();
		screen(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void screen(final View view, final StringBuilder out) {
		// A hidden view is skipped together with all its children.
		if (!view.isShown()) return;
		if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			if (web.getLastLoadedUrl() != null) out.append("[web ").append(web.getLastLoadedUrl()).append("]\n");
			if (web.getLastLoadDataWithBaseURL() != null)
				out.append("[web ").append(web.getLastLoadDataWithBaseURL().data).append("]\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) screen(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** The app with some string resources answered otherwise for one test's run (e.g. demo = 1): {@code @Config(application = Host.App.class)}. */
	public static class App extends AppsBuilderApplication {
		static final Map<Integer, String> strings = new HashMap<>();
		private Resources res;

		@Override
		public Resources getResources() {
			Resources r = super.getResources();
			// Built once and reused. Only getText is overridden, and getString goes through
			// getText, so both return the overrides.
			if (res == null) res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public CharSequence getText(final int id) {
					// The keys are resource ids; a missing id falls back to the real resource.
					return strings.containsKey(id) ? strings.get(id) : super.getText(id);
				}
			};
			return res;
		}
	}
}
