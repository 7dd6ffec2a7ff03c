package com.solrero.education.group;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host: AppsBuilderMain is launched as the launcher does, the
 * splash runs against the server that baseurl points at (start it first), and what the screen shows is
 * printed at each step: the mailing-list invitation (answered "Cancel"), the promo popup (answered "OK"),
 * then the home.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsBuilderStart {
	private AppsBuilderMain activity;

	@Test
	public void start() throws Exception {
		activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		step("mailing list", R.id.login, R.id.cancel);
		step("promo popup", R.id.promopopupContainer, R.id.mbButton);
		step("home", android.R.id.list, 0);
	}

	/**
	 * answer is the id of the button clicked inside the view once it shows; 0 clicks nothing, as
	 * for the home.
	 */
	private void step(final String name, final int id, final int answer) throws Exception {
		try {
			// A ListView counts only once it has rows, so the home prints with its entries. A
			// timeout prints the screen instead of failing, and the later steps still run.
			Host.waitFor(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown()
					&& (!(activity.findViewById(id) instanceof ListView) || ((ListView) activity.findViewById(id)).getChildCount() > 0));
		} catch (AssertionError e) {
			System.out.println("== " + name + " did not show; the screen:\n" + Host.screen(activity));
			return;
		}
		System.out.println("== " + name + ":\n" + Host.screen(activity));
		if (answer != 0) activity.findViewById(id).findViewById(answer).performClick();
	}
}
