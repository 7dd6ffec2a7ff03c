/*
 * Static helpers shared across the app: HTTP fetches with app headers, a per-app file cache, push
 * and beacon notifications, a page sign-in flow, and coloring views from the app JSON's colors
 * object. getRemoteFile is the network core. It runs a request inline or on a new thread and hands
 * a DownloadData to any listener, whose _result is only set for a response below 400. The cache
 * helpers resolve into one folder under the app cache directory, named from the app id.
 * checkForAppAuth combines inflateLoginView, prepareDialogStyle and prepareRunnableAuth, and
 * records a sign-in time that spares later checks for AUTH_TIMEOUT.
 */
package com.solrero.education.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrero.education.group.AppsBuilderApplication.ABResult;
import com.solrero.education.group.AppsBuilderApplication.DownloadData;
import com.solrero.education.group.AppsBuilderApplication.OnABAuthListener;
import com.solrero.education.group.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.solrero.education.group.Other.HtmlVideoParser;
import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONObject;

public class Utilities {

	/** how long a page sign-in holds */
	private static final long AUTH_TIMEOUT = 30 * 60 * 1000;
	/**
	 * Connect and read timeouts in milliseconds, 15 seconds each.
	 */
	private static final int NETWORK_TIMEOUT = 15000;

	public static class FileRequestQueue {
	}

	// Network

	public static void getRemoteFile(final Context context, final String url, final HashMap<String, String> data,
			final OnAsyncDownloadCompleteListener listener, final boolean sync) {
		// Built as a Runnable so the same body runs inline or on a fresh thread; with sync false
		// the listener is called on that worker thread, not the main thread.
		Runnable download = new Runnable() {
			@Override
			public void run() {
				// _result is only assigned for a response code below 400, so HTTP errors and
				// IOExceptions leave it at its initial value.
				DownloadData result = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(NETWORK_TIMEOUT);
					connection.setReadTimeout(NETWORK_TIMEOUT);
					for (Map.Entry<String, String> header : getGenericAppsBuilderHeaders(context, false).entrySet())
						connection.setRequestProperty(header.getKey(), header.getValue());
					// A non-null map, even an empty one, opens the output stream and so turns the
					// request into a form POST; logout relies on this by passing an empty map.
					if (data != null) {
						StringBuilder form = new StringBuilder();
						for (Map.Entry<String, String> field : data.entrySet()) {
							if (form.length() > 0) form.append('&');
							// Keys and values are URL-encoded as UTF-8 and joined with & in map
							// order, so the pair username and "a b" becomes username=a+b.
							form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
									.append(URLEncoder.encode(field.getValue(), "UTF-8"));
						}
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write(form.toString().getBytes("UTF-8"));
						out.close();
					}
					// Status codes of 400 and up leave the result unset instead of reading the
					// error body.
					if (connection.getResponseCode() < 400) result._result = read(connection.getInputStream());
					connection.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The listener runs even after a failure, so callers must check _result
				// themselves.
				if (listener != null) listener.onAsyncDownloadComplete(result);
			}
		};
		if (sync) download.run();
		else new Thread(download).start();
	}

	/**
	 * json true adds an Accept header; getRemoteFile requests the headers without it.
	 */
	public static HashMap<String, String> getGenericAppsBuilderHeaders(final Context context, final boolean json) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-App-Id", String.valueOf(AppsBuilderApplication.getAppId()));
		headers.put("X-AppsBuilder-Id", AppsBuilderApplication.getAppsBuilderId(context));
		if (json) headers.put("Accept", "application/json");
		return headers;
	}

	public static boolean isNetworkAvailable(final Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	public static void registerDevice(final Activity activity) {
		// Creates the device id only once; later calls keep the stored id.
		if (TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity)))
			AppsBuilderApplication.setAppsBuilderId(activity, UUID.randomUUID().toString());
		GCMIntentService.registerGoogleCloudMessaging(activity, GCMIntentService.GCM_SENDER_ID);
	}

	public static void logout(final Activity activity, final OnAsyncDownloadCompleteListener listener) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.auth_logout), AppsBuilderApplication.getAppId());
		getRemoteFile(activity, url, new HashMap<String, String>(), listener, false);
		// Local sign-in state is cleared at once, without waiting for the logout request started
		// above, which runs on its own thread.
		preferences(activity).edit().remove("auth_timeout").commit();
		app.setUserProfile(activity, "");
		app.setButtonLogout(activity, false, false);
		app.onClickLogout(activity);
	}

	// App JSON

	static String read(final InputStream in) throws IOException {
		// The \A delimiter matches only at the start of input, so one next() returns the whole
		// stream; an empty stream gives the empty string.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String content = scanner.hasNext() ? scanner.next() : "";
		in.close();
		return content;
	}

	static File getCacheFile(final Context context, final String name) {
		// The folder name comes from the path_cache format and the app id, so each app id has its
		// own cache files; mkdirs leaves an existing folder alone.
		File folder = new File(context.getCacheDir(),
				String.format(context.getString(R.string.path_cache), AppsBuilderApplication.getAppId()));
		folder.mkdirs();
		return new File(folder, name);
	}

	static String readCacheFile(final Context context, final String name) {
		try {
			// Any read error, including a missing file, yields an empty string, which callers
			// treat as no cache.
			return read(new FileInputStream(getCacheFile(context, name)));
		} catch (IOException e) {
			return "";
		}
	}

	static void writeCacheFile(final Context context, final String name, final String content) {
		try {
			// Replaces any earlier content of the file; errors are logged and otherwise ignored.
			OutputStream out = new FileOutputStream(getCacheFile(context, name));
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getCacheJsonFile(final Context context) {
		return readCacheFile(context, "app.json");
	}

	public static void setCacheJsonFile(final Context context, final String json) {
		writeCacheFile(context, "app.json", json);
	}

	public static JSONObject getMailingListEnabled(final Activity activity) {
		// Returns null when the app JSON has no mailing_list object.
		return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
	}

	// Push

	private static SharedPreferences preferences(final Context context) {
		return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	public static void setPushReceived(final Context context, final String pushId) {
		// Each push id gets its own key, so id 42 is stored as push_received_42.
		preferences(context).edit().putBoolean("push_received_" + pushId, true).commit();
	}

	public static void setPushRead(final Context context, final String pushId) {
		preferences(context).edit().putBoolean("push_read_" + pushId, true).commit();
	}

	public static Intent getPushIntent(final Context context, final String pushId, final String message) {
		JSONObject push = new JSONObject();
		try {
			push.put("id", pushId).put("message", message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The push travels as a JSON string extra; NEW_TASK lets the intent start from a context
		// that is not an activity.
		return new Intent(context, AppsBuilderMain.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, push.toString());
	}

	public static void prepareDialogPush(final Activity activity, final String message) {
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.app_name))
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}

	// Beacons and place

	public static double calculateDistance(final int txPower, final double rssi) {
		// A reading of zero yields -1 instead of a distance.
		if (rssi == 0) return -1.0;
		// The ratio of reading to calibrated power picks the formula: below 1 a tenth power,
		// otherwise a fitted power curve. For example, rssi -59 with txPower -59 gives ratio 1, so
		// 0.89976 + 0.111 ≈ 1.01.
		double ratio = rssi / txPower;
		if (ratio < 1.0) return Math.pow(ratio, 10);
		return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
	}

	public static boolean inArea(final Context context, final double latitude, final double longitude, final double km) {
		Location location = AppsBuilderApplication.getGoogleServicesLocationClient(context).getLastLocation();
		// With no known last location the point counts as inside the area.
		if (location == null) return true;
		float[] metres = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, metres);
		// Compares metres with km converted to metres, so 2.5 km allows up to 2500 m.
		return metres[0] <= km * 1000;
	}

	public static void verifyBluetooth(final Activity activity, final AppsBuilderApplication.OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth counts as disabled; the listener hears the result either way,
		// but the beacon service only starts when Bluetooth is on.
		boolean enabled = adapter != null && adapter.isEnabled();
		if (enabled)
			activity.startService(new Intent(AppsBuilderApplication.AB_BEACONS_SERVICES).setPackage(activity.getPackageName()));
		listener.callback(enabled);
	}

	public static void generateIbeaconsNotification(final Context context, final String message, final Bundle bundle) {
		AppsBuilderApplication app = (AppsBuilderApplication) context.getApplicationContext();
		if (!app.isEnabledBluetoothNotification(context)) return;
		// Bundle.getInt gives 0 when the ibeacon key is missing.
		int beaconId = bundle.getInt("ibeacon");
		DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(context);
		dbHelper.open();
		Cursor cursor = dbHelper.getBeaconDetails(beaconId);
		// With an empty or missing redirect the notification opens the main activity; otherwise it
		// opens the stored link.
		String redirect = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(DBBeaconsAdapter.KEY_REDIRECT)) : "";
		cursor.close();
		dbHelper.close();
		Intent intent = TextUtils.isEmpty(redirect)
				? new Intent(context, AppsBuilderMain.class)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(bundle);
		// The beacon id serves as both the PendingIntent request code and the notification tag's
		// id, so a new message for the same beacon replaces the earlier notification.
		Notification notification = new NotificationCompat.Builder(context)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message)
				.setSmallIcon(R.drawable.icon)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, beaconId, intent, 0))
				.getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify("ibeacon", beaconId, notification);
	}

	// Video

	public static String getVideoUrl(final String html) {
		// Returns the first non-empty URL the parser finds, or an empty string when there is none.
		for (String url : new HtmlVideoParser(html).getVideoUrls()) {
			if (!TextUtils.isEmpty(url)) return url;
		}
		return "";
	}

	// Screens

	public static View inflateLoginView(final Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Removes any earlier login or auth overlay first, so only one sits over the content.
		for (int id : new int[] { R.id.login, R.id.auth }) {
			View old = content.findViewById(id);
			if (old != null) ((ViewGroup) old.getParent()).removeView(old);
		}
		// Inflated with the content frame as parent for its layout params, then added last so it
		// lies above the existing children.
		View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
		content.addView(view);
		return view;
	}

	public static void prepareDialogStyle(final Activity activity, final View view) {
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		int header = setOrGetLayoutHeaderColor(activity, null, true, json);
		// The view passed in must contain ok, cancel and facebook views, since each is cast and
		// styled without a null check.
		for (int id : new int[] { R.id.ok, R.id.cancel, R.id.facebook }) {
			TextView button = (TextView) view.findViewById(id);
			button.setBackgroundColor(header);
			button.setTextColor(getGenericColor(activity, json, "header_title"));
		}
	}

	public static void prepareDialogPreview(final Activity activity, final View view,
			final AppsBuilderApplication.OnJobCompleteListener listener) {
		prepareDialogStyle(activity, view);
		// Styling happens at once; SUCCESS is reported through the main-thread helper rather than
		// by calling the listener directly.
		AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
			@Override
			public void run() {
				listener.callback(ABResult.SUCCESS);
			}
		});
	}

	public static void prepareRunnableAuth(final Activity activity, final View view, final Runnable yes,
			final Runnable no, final boolean hideBeforeYes) {
		view.setVisibility(View.VISIBLE);
		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// hideBeforeYes decides whether the overlay disappears before yes runs; cancel
				// always hides the keyboard and the overlay before no runs.
				if (hideBeforeYes) view.setVisibility(View.GONE);
				yes.run();
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				hideSoftwareKeyboard(activity);
				view.setVisibility(View.GONE);
				no.run();
			}
		});
	}

	public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener,
			final boolean skipTimestamp) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		long signedIn = app.getTimeoutAuthentication(activity);
		// A stored sign-in time within AUTH_TIMEOUT skips the form: a sign-in 10 minutes ago
		// passes, one 31 minutes ago does not. skipTimestamp forces the form anyway.
		if (!skipTimestamp && signedIn > 0 && new Date().getTime() - signedIn < AUTH_TIMEOUT) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		// Wraps the caller's listener so a successful sign-in through the form or Facebook records
		// the time and shows logout before the caller hears the result.
		final OnABAuthListener signIn = new OnABAuthListener() {
			@Override
			public void onAuthListener(final ABResult result) {
				if (result == ABResult.SUCCESS) {
					app.setTimeoutAuthentication(activity);
					app.setButtonLogout(activity, true, false);
					// Rebuilds the options menu so the logout entry can appear.
					activity.invalidateOptionsMenu();
				}
				listener.onAuthListener(result);
			}
		};
		final View login = inflateLoginView(activity);
		// The auth id lets the next inflateLoginView call find and remove this overlay.
		login.setId(R.id.auth);
		prepareDialogStyle(activity, login);
		final EditText usernameView = (EditText) login.findViewById(R.id.username);
		final EditText passwordView = (EditText) login.findViewById(R.id.password);
		((TextView) login.findViewById(R.id.message)).setText("Sign in to see this page");
		usernameView.setHint("Username");
		usernameView.setVisibility(View.VISIBLE);
		passwordView.setHint("Password");
		passwordView.setVisibility(View.VISIBLE);
		JSONObject pageoption = AppsBuilderApplication.getJsonApp(activity).optJSONObject("pageoption");
		JSONObject auth = pageoption != null ? pageoption.optJSONObject("auth") : null;
		// The Facebook button stays hidden unless the app JSON supplies
		// pageoption.auth.facebook_app_id.
		final String facebookId = auth != null ? auth.optString("facebook_app_id") : "";
		if (!TextUtils.isEmpty(facebookId)) {
			Button facebook = (Button) login.findViewById(R.id.facebook);
			facebook.setVisibility(View.VISIBLE);
			facebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					login.setVisibility(View.GONE);
					app.facebookLoginClicked(activity, facebookId, null, signIn);
				}
			});
		}
		Runnable yes = new Runnable() {
			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("username", usernameView.getText().toString());
				data.put("password", passwordView.getText().toString());
				String url = app.getServer() + String.format(activity.getString(R.string.auth_login), AppsBuilderApplication.getAppId());
				getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(final DownloadData response) {
						// The server signals success with the body 1; any other body, or a failed
						// request, counts as FAILED. This callback runs on the download thread.
						signIn.onAuthListener("1".equals(response._result) ? ABResult.SUCCESS : ABResult.FAILED);
					}
				}, false);
			}
		};
		Runnable no = new Runnable() {
			@Override
			public void run() {
				// Cancelling pops one back-stack entry, leaving the page that asked for sign-in.
				clearHistory(activity, false);
			}
		};
		prepareRunnableAuth(activity, login, yes, no, true);
	}

	public static void hideSoftwareKeyboard(final Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null)
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	public static void startActivity(final Activity activity, final Intent intent, final boolean clearTop,
			final boolean finish) {
		// clearTop removes the activities above an existing instance of the target; finish closes
		// the caller after starting the new one.
		if (clearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		if (finish) activity.finish();
	}

	public static void clearHistory(final Activity activity, final boolean all) {
		FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
		// all pops every entry back to the first; otherwise only the top one is popped.
		if (all) manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		else manager.popBackStack();
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	public static int getActionBarHeight(final Activity activity) {
		TypedValue value = new TypedValue();
		// Returns 0 when the theme defines no action bar size.
		if (!activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) return 0;
		return TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
	}

	// Looks

	public static int getGenericColor(final Activity activity, final JSONObject json, final String key) {
		try {
			// Colors come from the passed JSON when it has a colors object, otherwise from the app
			// JSON.
			JSONObject colors = json.has("colors") ? json.getJSONObject("colors")
					: AppsBuilderApplication.getJsonApp(activity).getJSONObject("colors");
			// A missing key, a missing colors object, a null json or a value parseColor rejects
			// all land in the fallback: header and text get fixed defaults, any other key gets
			// white.
			return Color.parseColor(colors.getString(key));
		} catch (Exception e) {
			if (key.equals("header")) return 0xFF333333;
			if (key.equals("text")) return 0xFF212121;
			return Color.WHITE;
		}
	}

	public static int setOrGetLayoutHeaderColor(final Activity activity, final View view, final boolean get,
			final JSONObject json) {
		int color = getGenericColor(activity, json, "header");
		// get true only reads the color; get false with a view also paints that view's background.
		if (!get && view != null) view.setBackgroundColor(color);
		return color;
	}

	public static void setProgressHeaderColor(final Activity activity, final View view, final int id,
			final JSONObject json) {
		ProgressBar progressBar = (ProgressBar) view.findViewById(id);
		if (progressBar == null) return;
		int color = setOrGetLayoutHeaderColor(activity, null, true, json);
		// Tints both the determinate and the indeterminate drawables, skipping any the bar lacks.
		for (Drawable drawable : new Drawable[] { progressBar.getProgressDrawable(), progressBar.getIndeterminateDrawable() })
			if (drawable != null) drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	public static void setLayoutLoading(final Activity activity, final View view, final int layoutId,
			final int progressId, final JSONObject json) {
		View layout = view.findViewById(layoutId);
		if (layout != null) layout.setBackgroundColor(getGenericColor(activity, json, "background"));
		setProgressHeaderColor(activity, view, progressId, json);
	}

	public static void showContentAnimation(final Activity activity, final View content, final View loading) {
		if (loading != null) loading.setVisibility(View.GONE);
		if (content != null) content.setVisibility(View.VISIBLE);
	}

	public static void setIconMenu(final Activity activity, final String name, final MenuItem item) {
		if (name == null) {
			// A null name hides and disables the item; an unknown name keeps the current icon but
			// makes the item visible.
			item.setVisible(false).setEnabled(false);
			return;
		}
		if (name.equals("credits")) item.setIcon(android.R.drawable.ic_menu_info_details);
		else if (name.equals("update")) item.setIcon(android.R.drawable.ic_menu_rotate);
		else if (name.equals("share")) item.setIcon(android.R.drawable.ic_menu_share);
		item.setVisible(true).setEnabled(true);
	}

	private static android.app.ActionBar getActionBar(final Activity activity) {
		// Gives null for any activity that is not an ActionBarActivity, and callers then skip the
		// action bar changes.
		return activity instanceof ActionBarActivity ? ((ActionBarActivity) activity).getSupportActionBar() : null;
	}

	public static void setLayoutActionBar(final ActionBarActivity activity, final boolean home, final JSONObject json) {
		android.app.ActionBar actionBar = getActionBar(activity);
		if (actionBar != null)
			actionBar.setBackgroundDrawable(new ColorDrawable(setOrGetLayoutHeaderColor(activity, null, true, json)));
	}

	public static void setIconTitleActionBar(final Activity activity, final boolean home, final JSONObject json) {
		android.app.ActionBar actionBar = getActionBar(activity);
		// The up arrow shows on every screen except home.
		if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(!home);
		if (json != null) setTitleActionBar(activity, json, home);
	}

	public static void setTitleActionBar(final Activity activity, final JSONObject json, final boolean home) {
		android.app.ActionBar actionBar = getActionBar(activity);
		// Falls back to the app name when the JSON has no title.
		if (actionBar != null && json != null)
			actionBar.setTitle(json.optString("title", activity.getString(R.string.app_name)));
	}

	public static void setBanners(final Activity activity, final View view, final JSONObject layoutOption,
			final String banner) {
		// A non-null banner argument wins even when empty; without it, layoutOption's banner is
		// used, and an empty result adds nothing.
		String url = banner != null ? banner : layoutOption != null ? layoutOption.optString("banner") : "";
		if (TextUtils.isEmpty(url)) return;
		// The image goes in at index 0 of the view, which must be a ViewGroup, so the banner comes
		// before the existing children.
		NetworkImageView image = new NetworkImageView(activity);
		image.setAdjustViewBounds(true);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageUrl(url, AppsBuilderApplication.getImageLoader(activity));
		((ViewGroup) view).addView(image, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public static void setAdv(final Activity activity, final View view) {
		JSONObject adv = AppsBuilderApplication.getJsonApp(activity).optJSONObject("adv");
		if (adv == null || TextUtils.isEmpty(adv.optString("html"))) return;
		WebView advView = new WebView(activity);
		// The server URL is the base, so relative links in the ad HTML resolve against it.
		advView.loadDataWithBaseURL(((AppsBuilderApplication) activity.getApplication()).getServer(),
				adv.optString("html"), "text/html", "utf-8", null);
		// A fixed height of 50 dp in pixels, truncated: at density 2 that is 100 px.
		int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
		((ViewGroup) view).addView(advView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
	}

	public static void setWebViewOptions(final Activity activity, final Activity parent, final WebView webView,
			final AppsBuilderFragmentWebView fragment, final JSONObject option) {
		webView.getSettings().setJavaScriptEnabled(true);
		// The end of a page load and each progress update are forwarded to the fragment to drive
		// its loading indicator.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, final String url) {
				fragment.cancelLoadingView();
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(final WebView view, final int progress) {
				fragment.setValue(progress);
			}

			// Full-screen video is shown by moving the supplied view into the fragment's video
			// frame and hiding the web content; onHideCustomView below reverses both steps.
			@Override
			public void onShowCustomView(final View video, final CustomViewCallback callback) {
				ViewGroup frame = (ViewGroup) fragment.getView().findViewById(R.id.video);
				frame.addView(video);
				frame.setVisibility(View.VISIBLE);
				fragment.getView().findViewById(R.id.webcontent).setVisibility(View.GONE);
			}

			@Override
			public void onHideCustomView() {
				ViewGroup frame = (ViewGroup) fragment.getView().findViewById(R.id.video);
				frame.removeAllViews();
				frame.setVisibility(View.GONE);
				fragment.getView().findViewById(R.id.webcontent).setVisibility(View.VISIBLE);
			}
		});
	}
}
