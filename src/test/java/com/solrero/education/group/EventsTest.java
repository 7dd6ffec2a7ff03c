/*
 * Fills the DBEventsAdapter store with 55 events, then drains it in batches.
 * generateDataEventsString() returns the oldest 50 events as a JSON array in element 1, and in
 * element 0 an id that cleanupEvents() uses to delete exactly that batch. After the remaining 5
 * are sent and cleaned up, it returns null.
 */
package com.solrero.education.group;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	/** Events are counted; the oldest 50 are given as JSON with the last id; cleanup removes exactly those; no cursor is left open. */
	@Test
	public void events() throws Exception {
		DBEventsAdapter db = new DBEventsAdapter(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 55; i++) {
			HashMap<String, String> e = new HashMap<>();
			e.put("n", "" + i);
			if (i == 0) e.put("action", "page opened, then closed");
			// addEvent's return counts up from 1 with each insert.
			assertEquals(i + 1, db.addEvent(e));
		}
		String[] sent = db.generateDataEventsString();
		JSONArray a = new JSONArray(sent[1]);
		assertEquals(50, a.length());
		for (int i = 0; i < 50; i++) {
			assertEquals("" + i, a.getJSONObject(i).getString("n"));
			// Each event is stamped in seconds, within 5 s of now.
			assertEquals(System.currentTimeMillis() / 1000, a.getJSONObject(i).getLong("date"), 5);
		}
		assertEquals("page opened, then closed", a.getJSONObject(0).getString("action"));
		db.cleanupEvents(sent[0]);
		sent = db.generateDataEventsString();
		a = new JSONArray(sent[1]);
		assertEquals(5, a.length());
		assertEquals("50", a.getJSONObject(0).getString("n"));
		db.cleanupEvents(sent[0]);
		assertNull(db.generateDataEventsString());
		// Both calls run under StrictMode's leak detector and must report nothing.
		assertEquals(List.of(), Host.leakedCursors(() -> db.addEvent(new HashMap<>()) + db.generateDataEventsString()[0]));
	}
}
