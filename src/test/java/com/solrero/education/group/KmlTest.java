/*
 * Feeds SaxXmlParser KML documents built by parse() and checks the MarkerData array it returns.
 * Each document defines one style, "school", whose icon lies on the server Host starts.
 */
package com.solrero.education.group;

import static org.junit.Assert.*;

import android.app.Activity;

import com.solrero.education.group.Other.MarkerData;
import com.solrero.education.group.Other.SaxXmlParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KmlTest {
	/**
	 * Same port as Host.PORT, so the icon is fetched from the server started in setUp.
	 */
	private static final String ICON = "http://localhost:8089/files/icon.png";
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Host.server();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private MarkerData[] parse(final String placemarks) {
		return new SaxXmlParser("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Style id=\"school\"><IconStyle><Icon><href>" + ICON + "</href></Icon></IconStyle></Style>"
				+ placemarks + "</Document></kml>", activity).getMarkerData();
	}

	/** Placemarks give name, description, lat/lng and their style's icon, fetched from the server. */
	@Test
	public void placemarks() throws Exception {
		MarkerData[] m = parse("<Placemark><name>Arts &amp; Crafts</name><description>Open &amp; free</description>"
				+ "<styleUrl>#school</styleUrl><Point><coordinates>12.5,41.9,0</coordinates></Point></Placemark>");
		assertEquals(1, m.length);
		assertEquals("Arts & Crafts", m[0].getNome());
		assertEquals("Open & free", m[0].getDescrizione());
		// KML coordinates are longitude, latitude, altitude, so "12.5,41.9,0" gives lat 41.9 and
		// lng 12.5.
		assertEquals(41.9, m[0].getLat(), 0);
		assertEquals(12.5, m[0].getLng(), 0);
		assertEquals(ICON, m[0].getIconUrl());
		// The icon arrives asynchronously, after parsing returns, so it is waited for.
		Host.waitFor(() -> m[0].getIcon() != null);
	}

	/** A placemark with an unknown style or none gets no icon. */
	@Test
	public void styleLookup() {
		// The first placemark names a style that is not defined, and the second names none;
		// neither has a Point.
		MarkerData[] m = parse("<Placemark><name>A</name><styleUrl>#nope</styleUrl></Placemark>"
				+ "<Placemark><name>B</name></Placemark>");
		assertEquals(2, m.length);
		assertNull(m[0].getIconUrl());
		assertNull(m[1].getIconUrl());
	}
}
