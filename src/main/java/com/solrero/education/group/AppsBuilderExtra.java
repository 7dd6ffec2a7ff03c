/*
 * Starts a location client on the application context when the app has GPS on, storing it in
 * AppsBuilderApplication's static mLocationClient slot.
 */
package com.solrero.education.group;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra {

	public void initUserLocationRetrieve(final Activity activity, final AppsBuilderApplication app) {
		if (app.getGpsEnabled()) setUserLocationRetrieve(activity);
	}

	public void setUserLocationRetrieve(final Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context.getApplicationContext());
		AppsBuilderApplication.mLocationClient.connect();
	}
}
