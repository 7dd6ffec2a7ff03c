/*
 * Opens the feed screens from the home list, entry 3 for news and entry 4 for videos, and checks
 * the ViewPager that each feed fragment puts first in its layout. open() sets the pager field that
 * item() and web() both use, so it must run before them. item() waits until the adapter exists and
 * the page fragment at that position has a view. web() waits until that page's web view has loaded
 * either a URL or data.
 */
package com.solrero.education.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	private AppsBuilderMain a;
	private ViewPager pager;

	@Before
	public void setUp() throws Exception {
		Host.server();
		a = Host.home();
	}

	private View item(final int i) throws Exception {
		// instantiateItem is asked again each round, since both the adapter and the fragment's
		// view may still be missing.
		Host.waitFor(() -> pager.getAdapter() != null && ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView() != null);
		return ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
	}

	private ShadowWebView web(final int i) throws Exception {
		ShadowWebView w = shadowOf(PageTest.web((Fragment) pager.getAdapter().instantiateItem(pager, i)));
		Host.waitFor(() -> w.getLastLoadedUrl() != null || w.getLastLoadDataWithBaseURL() != null);
		return w;
	}

	private Menu open(final int n) throws Exception {
		// The pager is the first child of the opened fragment's root view.
		pager = (ViewPager) ((ViewGroup) Host.tap(a, n).getView()).getChildAt(0);
		item(0);
		return Host.menu(a);
	}

	/** News: items swiped; content after the feed's header and CSS, or the link; share sends title and link, or says there is none. */
	@Test
	public void news() throws Exception {
		assertTrue(open(3).findItem(R.id.share).isVisible());
		assertEquals(3, pager.getAdapter().getCount());
		// Waiting for item 1 makes sure its fragment exists before web(1) reads it.
		item(1);
		// Item 0 has its own content: it is loaded as data, after the viewport tag and the feed's
		// CSS.
		assertEquals("<meta name='viewport' content='width=device-width'><style type='text/css'>body { font-family: sans-serif; }</style><h2>Open day</h2><p>Visit our campus on Saturday 14 March from 10am to 4pm.</p>",
				web(0).getLastLoadDataWithBaseURL().data);
		// Item 1 has only a link, so its URL is loaded instead.
		assertEquals(PageTest.S + "results.html", web(1).getLastLoadedUrl());
		shadowOf(a).clickMenuItem(R.id.share);
		// Share starts a chooser; the ACTION_SEND intent travels inside its EXTRA_INTENT.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Look at: Open day", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(PageTest.S + "openday.html", send.getStringExtra(Intent.EXTRA_TEXT));
		// Item 2 has no link, so share shows a message rather than starting anything.
		pager.setCurrentItem(2);
		item(2);
		shadowOf(a).clickMenuItem(R.id.share);
		Host.waitFor(() -> "There is no url to share!".equals(((TextView) a.findViewById(R.id.mbMessage)).getText().toString()));
	}

	/** A feed that can't be read (its stored copy gone) gives no pages, its menu still works; share tapped before the pages are up does nothing. */
	@Test
	public void unreadableFeed() throws Exception {
		Bundle args = new Bundle();
		// "gone" names a feed with no stored copy.
		args.putString("feed", "gone");
		Fragment slider = Fragment.instantiate(a, AppsBuilderFragmentWebViewSlider.class.getName(), args);
		// The slider is put straight into frameLayout, without going through the home list.
		a.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, slider).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		// Share is clicked before the looper has run, so before any page could be built; this must
		// not throw.
		shadowOf(a).clickMenuItem(R.id.share);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(((ViewPager) ((ViewGroup) slider.getView()).getChildAt(0)).getAdapter());
		assertTrue(Host.menu(a).findItem(R.id.share).isVisible());
	}

	/** Videos: no share item; the mp4 of an item's HTML is played, an item without video says so. */
	@Test
	public void videos() throws Exception {
		assertFalse(open(4).findItem(R.id.share).isVisible());
		// Waited for because the video path is set only after the item's HTML is read.
		Host.waitFor(() -> PageTest.S.concat("tour.mp4").equals(shadowOf((VideoView) item(0).findViewById(R.id.fullvideoview)).getVideoPath()));
		Host.waitFor(() -> "video not found.".equals(((TextView) item(1).findViewById(R.id.message)).getText().toString()));
	}
}
