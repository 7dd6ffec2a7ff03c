/*
 * Stand-in for Google Cloud Messaging's GCMRegistrar (a push service, not rebuilt): asks the GCM
 * service for a registration and keeps the registration id and the registered-on-server flag.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class GCMRegistrar {

	private static SharedPreferences preferences(final Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	/**
	 * Empty here. The GCM library's checkDevice and checkManifest throw when the device lacks the
	 * GCM service or the manifest lacks the required entries.
	 */
	public static void checkDevice(final Context context) {
	}

	public static void checkManifest(final Context context) {
	}

	public static void register(final Context context, final String... senderIds) {
		context.startService(new Intent("com.google.android.c2dm.intent.REGISTER")
				.setPackage("com.google.android.gsf")
				.putExtra("sender", TextUtils.join(",", senderIds)));
	}

	public static void unregister(final Context context) {
		setRegistrationId(context, "");
		context.startService(new Intent("com.google.android.c2dm.intent.UNREGISTER")
				.setPackage("com.google.android.gsf"));
	}

	public static String getRegistrationId(final Context context) {
		return preferences(context).getString("regId", "");
	}

	static void setRegistrationId(final Context context, final String registrationId) {
		preferences(context).edit().putString("regId", registrationId).commit();
	}

	public static boolean isRegisteredOnServer(final Context context) {
		return preferences(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(final Context context, final boolean flag) {
		preferences(context).edit().putBoolean("onServer", flag).commit();
	}
}
