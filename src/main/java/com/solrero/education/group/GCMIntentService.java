/*
 * Handles GCM callbacks. onMessage parses a JSON payload from the "message" extra, records the
 * push id and posts a notification that opens either a link or the app's push intent.
 * registerGoogleCloudMessaging asks GCM for an id when none is stored. Otherwise it sends the
 * existing id to the server in the background and unregisters on failure.
 * registerOnAppsBuilderServer posts the id to a URL built from string resources, and a reply of
 * "1" marks the device as registered on the server.
 */
package com.solrero.education.group;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(GCM_SENDER_ID);
	}

	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String sPush = intent.getExtras().getString("message");
		String pushId = intent.getExtras().getString("pushid");
		try {
			JSONObject push = new JSONObject(sPush);

			String sUrl, message;
			Uri uri = null;
			// Only "link" builds a uri, taken from the "url" field. "url" and any other value
			// leave uri null, so the notification falls back to the app's push intent.
			String operation = push.optString("open");
			message = push.optString("message");
			if (operation.equalsIgnoreCase("url")) {
			} else if (operation.equalsIgnoreCase("link")) {
				sUrl = push.optString("url");
				uri = Uri.parse(sUrl);
			}
			Utilities.setPushReceived(context, pushId);
			generateNotification(context, pushId, message, uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void generateNotification(Context c, String pushId,
			String message, Uri uri) {

		// The mask keeps the low 28 bits of the time, so the value is a non-negative int. This
		// gives each PendingIntent its own request code, so it does not reuse an earlier one with
		// the same intent.
		int iUniqueId = (int) (System.currentTimeMillis() & 0xfffffff);
		Intent intent;
		if (uri == null) {
			intent = Utilities.getPushIntent(c, pushId, message);		
		} else {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		
		PendingIntent pIntent = PendingIntent.getActivity(c, iUniqueId, intent, 0);                                            				

		NotificationManager notificationManager = ((NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE));

		NotificationCompat.Builder pushNotification = new NotificationCompat.Builder(
				c);
		pushNotification
				.setContentTitle(getString(R.string.app_name))
				.setContentIntent(pIntent)
				.setContentText(message)
				.setSmallIcon(R.drawable.icon)
				.setLargeIcon(
						BitmapFactory.decodeResource(c.getResources(),
								R.drawable.icon));

		pushNotification.setDefaults(Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		pushNotification.setLights(Color.GREEN, 300, 1000);
		
		Notification notification = pushNotification.getNotification();
		// Auto-cancel removes the notification when it is tapped, and no-clear keeps it from being
		// removed by a clear-all.
		notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR
				| Notification.FLAG_SHOW_LIGHTS;
		// Every push uses the same notification id, so a new push replaces the one already shown.
		notificationManager.notify(AppsBuilderApplication.AB_NOTIFICATION_PUSH, notification);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The result is ignored, so a failed server registration right after GCM registration is
		// not retried here.
		registerOnAppsBuilderServer(context, registrationId, new AppsBuilderApplication.OnSuccessListener(){

			@Override
			public void callback(boolean response) {				
			}
		});
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if (GCMRegistrar.isRegisteredOnServer(context))
			;
	}

	public static void registerGoogleCloudMessaging(Context context,
			String sender_id) {
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		// An empty id means GCM has no registration yet. GCM then calls onRegistered, which does
		// the server step.
		if (regId.equals("")) {
			GCMRegistrar.register(context, sender_id);
		} else {				
			// doInBackground runs the server call off the calling thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					registerOnAppsBuilderServer(context, regId, new AppsBuilderApplication.OnSuccessListener(){

						@Override
						public void callback(boolean response) {
							// Unregistering on failure clears the stored id, so the next call
							// registers with GCM again.
							if(!response) 
								GCMRegistrar.unregister(context);
						}
						
					});
					return null;
				}

			}.execute();
		}
	}
	
	public static void registerOnAppsBuilderServer(final Context context,
			final String registrationId, final AppsBuilderApplication.OnSuccessListener onSuccessListener) {
		HashMap<String, String> data = new HashMap<String, String>();
		
		// The URL is baseurl followed by the push_register pattern formatted with app_id.
		String url = context.getString(R.string.baseurl)
				+ String.format(
						context.getString(R.string.push_register),
						context.getString(R.string.app_id));
		data.put("registrationid", registrationId);
		
		Utilities.getRemoteFile(context, url, data,
				new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData data) {
						String response = data._result;
						// Only a reply of "1", in any case, counts as success. A null or any other
						// reply reports false.
						if (response != null && response.equalsIgnoreCase("1")) {
							GCMRegistrar.setRegisteredOnServer(context, true);
							onSuccessListener.callback(true);							
						} else {
							onSuccessListener.callback(false);
						}
					}
				}, true);
	}
}
