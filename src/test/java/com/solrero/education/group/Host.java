package com.solrero.education.group;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solrero.education.group.Other.MessageBar;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowWebView;

import server.AppsBuilderServer;

/** The app's host for the tests: the stand-in server at baseurl, the main looper, what the screen shows. */
public class Host {
	static final int PORT = 8089;
	private static AppsBuilderServer server;

	/** The stand-in server with the example data, started once; the app's static state made new. */
	static AppsBuilderServer server() throws Exception {
		if (server == null) server = AppsBuilderServer.start(PORT, new File("stubs/server/data"));
		for (String name : new String[] { "jsonApp", "mImageLoader", "requestImgQueue", "mLocationClient" })
			set(AppsBuilderApplication.class, name, null);
		set(AppsBuilderApplication.class, "APP_ID", 0);
		set(MessageBar.class, "instance", null);
		server.received.clear();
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
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The visible texts of the activity, and what each web view loaded. */
	static String screen(final Activity activity) {
		StringBuilder out = new StringBuilder();
		screen(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void screen(final View view, final StringBuilder out) {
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
			if (res == null) res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public CharSequence getText(final int id) {
					return strings.containsKey(id) ? strings.get(id) : super.getText(id);
				}
			};
			return res;
		}
	}
}
