package com.solrero.education.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
	static final String S = "http://localhost:8089/files/";
	private AppsBuilderMain a;

	@Before
	public void setUp() throws Exception {
		Host.server();
		a = Host.home();
	}

	static WebView web(final Fragment f) {
		return (WebView) f.getView().findViewById(R.id.content);
	}

	/**
	 * Waits for either load: a URL for a site page, HTML with a base URL for an inline page.
	 */
	private ShadowWebView open(final int n) throws Exception {
		ShadowWebView w = shadowOf(web(Host.tap(a, n)));
		Host.waitFor(() -> w.getLastLoadedUrl() != null || w.getLastLoadDataWithBaseURL() != null);
		return w;
	}

	/** A site page loads its URL, an inline page its HTML after its CSS, a category with children its own list. */
	@Test
	public void opensPages() throws Exception {
		// A site page is checked by the URL it loaded.
		assertEquals(S + "about.html", open(0).getLastLoadedUrl());
		a.onBackPressed();
		// The CSS block must come first, directly followed by the page HTML.
		assertTrue(open(2).getLastLoadDataWithBaseURL().data.startsWith("<style type='text/css'>h1 { color: #1E88E5; }</style><h1>Welcome</h1>"));
		a.onBackPressed();
		// Item 6 is a category with children; after the tap, index 0 is its first child.
		Host.tap(a, 6);
		assertEquals(S + "maths.html", open(0).getLastLoadedUrl());
	}

	/** The back key walks the page history where backbtn_for_webview allows it (About us), and only there. */
	@Test
	public void backKey() throws Exception {
		for (int n : new int[] { 0, 2 }) {
			ShadowWebView w = open(n);
			// Two history entries, so a refused back key at item 2 cannot come from an empty
			// history.
			w.pushEntryToHistory(S + "maths.html");
			w.pushEntryToHistory(S + "languages.html");
			WebView v = web(Host.page(a));
			// View has no getter for its key listener, so it is read from the private fields.
			View.OnKeyListener key = ReflectionHelpers.getField(ReflectionHelpers.getField(v, "mListenerInfo"), "mOnKeyListener");
			assertEquals(n == 0, key.onKey(v, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(n == 0 ? 1 : 0, w.getGoBackInvocations());
			a.onBackPressed();
		}
	}

	/** A cached site shows the fetched HTML, and the kept copy once the server no longer has the page. */
	@Test
	public void cachedSite() throws Exception {
		File file = new File("stubs/server/data/files/timetable.html"), away = new File(file + ".away");
		String html = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertEquals(html, open(1).getLastLoadDataWithBaseURL().data);
		a.onBackPressed();
		// Moves the page off the server; the finally restores it for later tests.
		assertTrue(file.renameTo(away));
		try {
			assertEquals(html, open(1).getLastLoadDataWithBaseURL().data);
		} finally {
			away.renameTo(file);
		}
	}
}
