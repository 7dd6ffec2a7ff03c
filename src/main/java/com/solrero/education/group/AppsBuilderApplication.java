/*
 * Application-wide state and startup flow for the app: init picks a launch mode (PUSH, DEMO or
 * RELEASE) and sets up server, location, device registration and flags before reporting the mode.
 * The application JSON, image queue and loader, and location client are held in static fields, so
 * every activity shares them. Settings, the server URL, the app JSON, the user profile and feeds
 * passed between activities are all stored in one private SharedPreferences file. Startup steps
 * such as mailingList, promoPopup and beacons report back through OnJobCompleteListener. Facebook
 * login hands session changes from the SDK to call, which registers the token with the server and
 * stores the returned profile.
 */
package com.solrero.education.group;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solrero.education.group.Other.MessageBar;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Session.StatusCallback lets this object be passed as the callback to the Facebook
 * session, so every state change arrives in call().
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback{
	/**
	 * Name of the single private preferences file that every persisted flag, the server URL, the
	 * app JSON and the cached feeds in this class are written to.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.solrero.education.group.AB_SHARED_PREFERENCES";
	/**
	 * Intent extra key: init treats any non-null string under it as a push launch and skips the
	 * rest of its setup.
	 */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.solrero.education.group.PUSH_INTENT";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_SERVICES = "com.solrero.education.group.intent.action.services";
	public static final String AB_BROADCAST = "com.solrero.education.group.intent.action.broadcast";
	public static final String AB_BEACONS_SERVICES = "com.solrero.education.group.intent.action.beacons_services";
	
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;	

    /**
     * Process-wide client returned by getGoogleServicesLocationClient; that method only asks
     * AppsBuilderExtra for setup while this is null, then reads the field again.
     */
    public static LocationClient mLocationClient;
    private MediaPlayer player;
    /**
     * Created together with mImageCache on the first getImageLoader call and reused afterwards.
     */
    private static ImageLoader mImageLoader;
	/**
	 * In-memory copy of the application JSON, mirrored under the "json" preference by setJsonApp
	 * and reloaded by getJsonApp whenever it is null.
	 */
	private static JSONObject jsonApp;
	private static RequestQueue requestImgQueue; // used by ImageRequest ImageView
	
	/**
	 * Changed only through setAppId, which init calls in RELEASE mode; while it is 0, getJsonApp
	 * does not write a reloaded JSON back to preferences.
	 */
	private static int APP_ID;
	/**
	 * Cached server base URL; getServer decides whether this value or the resource default is
	 * returned.
	 */
	private String server;	
	private static boolean demo;
	private static final String TAG = AppsBuilderApplication.class.getSimpleName();
	
	/**
	* 4M for memory cache
	*/
	private static final int MEMORY_CACHE = 4 * 1024 * 1024;
	/**
	* imageCache used for images memory cache 
	*/
	private static ImageLoader.ImageCache mImageCache;
	/**
	 * Set by facebookLoginClicked so the asynchronous session callback can report success to the
	 * caller that started the login.
	 */
	private OnABAuthListener authCallback;
	private Activity activity;
	/**
	 * Set true once an open request is made; facebookView checks it together with a closed
	 * session.
	 */
	public boolean facebookSessionStarted = false;
	/**
	 * Last feed parsed by getFeed; when parsing fails, getFeed returns this previous value, which
	 * is null until a parse succeeds.
	 */
	private JSONObject feeds;
	private static WebView advWebView;
	/**
	 * All three layout flags are reset to false by init on every non-push start.
	 */
	private boolean isLayoutTab, isLayoutFixedMenu, isLayoutTabSlide;
	private boolean gpsEnabled;
	private boolean noLandscape;
	
	public static enum ABResult {
		SUCCESS,
		FAILED;
	}

	public static interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(final DownloadData _data);
	}
	
	public static interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject jDownload);
	}
	
	public static interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(final Utilities.FileRequestQueue queue);
	}

	/**
	 * Result of a remote download: _result holds the response text, which promoPopup and
	 * facebookView parse as JSON.
	 */
	static final class DownloadData {
		public String _result = null;
		public Bundle _args = null;
	}	
	
	public static interface ABSwipeToRefreshListener {
		public void onRefresh();
	}
	
	/**
	 * Callback for auth status (logged/not logged in)
	 */	
	public static interface OnABAuthListener {
		public void onAuthListener(final ABResult result);
	}
	
	/**
	 * callback to verify if the process was completed
	 */
	
	public static interface OnJobCompleteListener {
		public void callback(final ABResult result);
	}
	
	/**
	 * callback with a boolean result
	 */
	
	public static interface OnSuccessListener {
		public void callback(final boolean result);
	}
	
	/**
	 * A push launch reports PUSH immediately and does none of the setup below. Otherwise flags are
	 * reset, demo and gps are read from resources, the server is set to the resource default,
	 * location retrieval starts, and the device is registered. Bluetooth notification is then
	 * switched on, and DEMO or RELEASE is reported. setAppId runs before the RELEASE callback, so
	 * getAppId is already valid inside it.
	 */
	public void init(final Activity activity, final AppsBuilderMain.OnABModeListener callback) {
		if(activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
			callback.callback(ABMode.PUSH);
		} else {
			setAppLayoutTab(false);
			setAppLayoutFixedMenu(false);
			setAppLayoutTabSlide(false);
			setNoLandscape(false);
			// Only the exact string "1" turns demo mode on; any other value, including empty,
			// means release.
			setAppDemo(getString(R.string.demo).equals("1"));
			// Passing null makes setServer fall back to R.string.baseurl and persist it.
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.initUserLocationRetrieve(activity, this);
			Utilities.registerDevice(activity);
			enableBluetoothNotification(getApplicationContext(), true);

			// Demo mode skips setAppId, so APP_ID keeps whatever value it already had, 0 on a
			// fresh process.
			if(isDemoApp()) callback.callback(ABMode.DEMO);
			else {
				// Integer.parseInt throws NumberFormatException if R.string.app_id is not a plain
				// integer, and the RELEASE callback is then never reached.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				callback.callback(ABMode.RELEASE);
			}
		}
	}

	/**
	 * Returns true only when the app JSON has a "beacons" key holding an array with at least one
	 * entry.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean bBeacons = false;
		
		if(getJsonApp(activity).has("beacons")){
			JSONArray b = getJsonApp(activity).optJSONArray("beacons");
			if(b.length() > 0) bBeacons = true;
		}
		
		return bBeacons;
	}

	public enum ABMode {
		DEMO,
		RELEASE,
		PUSH
	}

	/**
	 * init is called on the instance each time before it is returned, with the current activity
	 * and the tablesection flag passed through.
	 */
	public MessageBar getAbMessageBar(final Activity activity, final boolean tablesection) {
		MessageBar abMessageBar = MessageBar.getInstance(activity);
		abMessageBar.init(activity, tablesection);

		return abMessageBar;
	}

	/**
	 * Google Services users' location
	 * @param context
	 * @return LocationClient
	 */
	public static LocationClient getGoogleServicesLocationClient(final Context context) {
		if(mLocationClient == null) {
			final AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(context);
		}
		return mLocationClient;
	}	
	
    private void setAppDemo(final boolean demo) {
	  AppsBuilderApplication.demo = demo;
	}

	public static boolean isDemoApp() {
		return demo;
	}
	
	
	
	/**
	 * Lazily built on first use. The cache path is R.string.path_cache formatted with the app id
	 * string from resources (not APP_ID) plus "/images". Later calls return the same queue
	 * whatever activity they pass.
	 */
	public static RequestQueue getRequestImgQueue(final Activity activity) {
		if(requestImgQueue == null) {
			requestImgQueue = Volley.newRequestQueue(activity,
					String.format(activity.getString(R.string.path_cache), String.valueOf(activity.getString(R.string.app_id))) + "/images");
		}
		return requestImgQueue;
	}
	
	public static void addImageRequest(final Activity activity, ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}
	
	/**
	 * @param activity
	 * @return ImageLoader
	 */
	public static ImageLoader getImageLoader(final Activity activity) {
		// The first call creates a 4 MB BitmapLruImageCache and a loader over the shared image
		// queue; every later call returns that same loader.
		if(mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}

	public boolean noLandscape() {
		return noLandscape;
	}
	public void setNoLandscape(final boolean onOff) {
		noLandscape = onOff;
	}
	private void setGpsEnabled(final Boolean onOff) {
		gpsEnabled = onOff;
	}
	
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}	
	
	/**
	 * Both flags are written through one editor, each followed by its own synchronous commit;
	 * isButtonMenuLogoutHome and getButtonLogoutEnabled read them back with false as the default.
	 */
	public void setButtonLogout(final Context context, final boolean onOff, final boolean logoutHome) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("auth_buttonMenuLogout", onOff).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", logoutHome).commit();
	}
	
	public boolean getButtonLogoutEnabled(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}

	public boolean isButtonMenuLogoutHome(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	/**
	 * init calls this with true on every non-push start, so the stored flag is switched back on at
	 * each normal launch.
	 */
	public void enableBluetoothNotification(final Context context, final boolean onOff) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", onOff).commit();
	}
	
	public boolean isEnabledBluetoothNotification(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}
	
	public boolean isAppLayoutTab(){
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(final Boolean onOff) {
		isLayoutFixedMenu = onOff;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	public void setAppLayoutTab(final Boolean onOff) {
		isLayoutTab = onOff;
	}

    public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

    public void setAppLayoutTabSlide(final Boolean onOff) {
		isLayoutTabSlide = onOff;
	}

	/**
	 * Stores the current epoch time in milliseconds under "auth_timeout"; getTimeoutAuthentication
	 * returns -1 when it was never stored.
	 */
	public void setTimeoutAuthentication(final Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
	
	public long getTimeoutAuthentication(final Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}	
	
	/**
	 * Returns true only on the first call after the preference is absent, and writes false at that
	 * moment. A fresh install gives true, then false on every later call, even within the same
	 * run.
	 */
	public boolean isFirstStart(final Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		Boolean isFirstStart = settings.getBoolean("first_start", true);
		if(isFirstStart){
			settings.edit().putBoolean("first_start", false).commit();
		}
		return isFirstStart;
	}
	
	public static void setAppsBuilderId(final Context context, final String abId){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putString("appsbuilderid",abId)
					   .commit();
	}
	
	/**
	 * Returns the empty string when no id was ever stored.
	 */
	public static String getAppsBuilderId(final Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}
	
	/**
	 * Set current Application	id
	 * @param id Application Id
	 */
	public void setAppId(final Activity activity, final int id) {
		APP_ID = id;
	}

	/**
	 * Set current server url
	 * @param activity
	 * @param server server url, the default one when null or empty
	 */
	public void setServer(final Activity activity, final String server) {
		// Falls back to R.string.baseurl when the argument is null or empty, then persists the
		// chosen URL under "server" so getServer can restore it in demo mode.
		if(server != null && !TextUtils.isEmpty(server))
		this.server = server;
		else this.server = activity.getString(R.string.baseurl);
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", this.server).commit();
	}

	/**
	 * Get current server url
	 * @return server url
	 */
	public String getServer() {
		// In release mode the resource URL always wins and overwrites the cached field. In demo
		// mode the cached field is used. After a process restart it is null, so the persisted
		// "server" value is read, or baseurl if none was stored.
		if(!isDemoApp()) this.server = getString(R.string.baseurl);
		else if(this.server == null) {
			   SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
			   this.server = settings.getString("server", getString(R.string.baseurl));
		}

		   
		return this.server;
	}

	
	/**
	 * Get current Application id
	 * @return integer
	 */
	public static int getAppId() {
		return AppsBuilderApplication.APP_ID;
	}
	
	/**
	 * Set Next Feed (cache layer between activities)
	 * @param activity
	 * @param feeds JSONObject Feed
	 * @return key of the stored feed
	 */
	public String setNextFeed(final Activity activity, JSONObject feeds) {
		// Two calls within the same millisecond produce the same key, so the second feed
		// overwrites the first.
		String id = String.valueOf(System.currentTimeMillis()); // current time used as cache key
		try {
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit()
			.putString(id, feeds.toString())
			.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Get Active Feed 
	 * @param activity
	 * @param feedId key of the stored feed
	 * @return active JSONObject feed
	 */
	public JSONObject getFeed(final Activity activity, String feedId) {
		// Missing keys read as "", which makes the JSONObject constructor throw and the method
		// return the previous feeds value.
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).getString(feedId, "");
		//remove the consumed key
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().remove(feedId).commit();
		try {
			feeds =  new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return feeds;
	}
	
	/**
	 * Set Application JSON
	 * @param infos The JSONObject of your application's information
	 */
	public static void setJsonApp(final Context context, final JSONObject infos) {
		// The static field is updated first, then the same content is written as a string under
		// "json" for later reloads.
		AppsBuilderApplication.jsonApp = infos;
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("json", infos.toString()).commit();
	}
	/**
	 * Get Application JSON
	 */
	public static JSONObject getJsonApp(final Context context) {
		// Reload order: memory, then the "json" preference, then Utilities.getCacheJsonFile. If
		// parsing fails the field stays null, null is returned, and the next call tries again.
		if(AppsBuilderApplication.jsonApp == null){
			String sInfos = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).getString("json", "");
			if(TextUtils.isEmpty(sInfos))
				sInfos = Utilities.getCacheJsonFile(context);
			try {
				AppsBuilderApplication.jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The reloaded JSON is written back to preferences only once an app id is set, so
			// while APP_ID is 0, for example in demo mode, nothing is persisted here.
			if(getAppId() != 0 && AppsBuilderApplication.jsonApp != null){
				setJsonApp(context, AppsBuilderApplication.jsonApp);
			}
		}
		
		return AppsBuilderApplication.jsonApp;
	}
	
	public void setFacebookPreferences(final boolean preference){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", preference)
					   .commit();
	}

	public boolean getFacebookAuthenticate(){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}
	
	public void setMailingListRegistered(final boolean registered){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered)
					   .commit();
	}

	public boolean getMailingListRegistered(){
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}		
	
	/**
	 * One player per application object, created on first request and reused afterwards.
	 */
	public MediaPlayer getMediaPlayer() {
		if(player == null)
		player = new MediaPlayer();
	
		return player;
	}
	
	public ABResult checkForIntegrity(final Activity activity, final JSONObject feed) {
		
		// SUCCESS only when the feed is non-null and has a "categories" array with at least one
		// entry; an empty array yields FAILED.
		return feed != null && feed.has("categories") && (feed.optJSONArray("categories").length() > 0)
				? ABResult.SUCCESS
				: ABResult.FAILED;
	}
	
	/**
	 * Logout user
	 * @param activity
	 */
	public void logout(final Activity activity, final OnAsyncDownloadCompleteListener listener) {
		Utilities.logout(activity, listener);
	}
	/**
	 * Application authentication view
	 * @param activity
	 * @param feeds
	 * @param listener
	 */
	public void checkAuthApp(final Activity activity,
			final View view, final JSONObject feeds,
			final OnABAuthListener listener, final boolean skipTimestamp) {
		// Authentication is required when feeds.pageoption.auth exists and its "enable" is true or
		// absent, since optBoolean defaults to true here. The NullPointerException catch covers a
		// "pageoption" value that is not an object.
		JSONObject auth = null;
		boolean enabled = false;
		try {
			if ((feeds != null) && feeds.has("pageoption")) {
				auth = feeds.optJSONObject("pageoption").optJSONObject("auth");
			}
			if (auth != null) {
				enabled = auth.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if ((auth != null) && enabled) {
			// The check runs through prepareRunnableMainThread, so it happens on the UI thread and
			// is dropped when activity is null. Without auth, the listener gets SUCCESS at once on
			// the calling thread.
			prepareRunnableMainThread(activity, new Runnable() {

				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, skipTimestamp);
				}
			});
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}
	}

	/**
	 * This Runnable should be always called for runOnUiThread, aka send a runnable to Main thread
	 * @param parent
	 * @param runnable
	 */
	public static void prepareRunnableMainThread(final Activity parent, final Runnable runnable) {
		// A null parent means the runnable is silently discarded and never runs.
		if(parent != null) parent.runOnUiThread(runnable);
	}
	public void checkForAuth(final Activity context) {
		JSONObject jsonApp = getJsonApp(context);

		// if there is no auth section, disable logout
		try {
			// Logout flags are switched off only when pageoption exists and lacks "auth"; with no
			// pageoption at all they stay as they are. Exceptions, such as a null app JSON, are
			// printed.
			JSONObject pageoption = jsonApp.optJSONObject("pageoption");

			if (pageoption != null) {
				if (!pageoption.has("auth")) {
					setButtonLogout(context, false, false);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		final JSONObject mailingList = Utilities.getMailingListEnabled(activity);
		// The step is skipped with SUCCESS when there is no mailing-list config, it is not enabled
		// (default false), or the user already answered.
		if(mailingList == null || 
				!mailingList.optBoolean("enable", false) ||
				  getMailingListRegistered()) {
				callback.callback(ABResult.SUCCESS);
		} else {
			//OK message
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
			Runnable yesClick = new Runnable() {
				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					// The email is read through activity.findViewById, so the dialog view inflated
					// below must be part of the activity's hierarchy for this lookup to find it.
					final EditText emailView = (EditText) activity.findViewById(R.id.email);
					final String emailSet = emailView.getText().toString();
					EmailValidator ev = EmailValidator.getInstance();
					if(TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) cancel = true;
					MessageBar mMessageBar = getAbMessageBar(activity, false);
					// On an invalid or empty address only a message bar appears, its RETRY click
					// does nothing, and the job callback is not invoked on this path.
					if(cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
							}
						});
					} else {           
						// Registration is marked before the request is sent, and getRemoteFile is
						// given no listener, so the outcome of the request does not affect this
						// flag.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						final HashMap<String, String> data = new HashMap<String, String>();
						final String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
								// The job callback fires only when the user taps OK on the
								// thank-you message.
								callback.callback(ABResult.SUCCESS);
							}
						});      
					}
				}
			};

			Runnable noClick = new Runnable() {
				@Override
				public void run() { 
					// Declining is also recorded as registered, so the prompt is not shown again
					// on later starts.
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			prepareRunnableMainThread(activity, new Runnable() {  
				@Override
				public void run() {
					final View view = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, view);	                  
					TextView messageView = (TextView) view.findViewById(R.id.message);
					EditText emailView = (EditText) view.findViewById(R.id.email);
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false); 
				}
			});
		}
	}
	
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		// R.string.get_promo_popup is formatted with the app id and appended to the server URL.
		String url = getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId());
		Utilities.getRemoteFile(activity, url , null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					final String content =  new JSONObject(response._result).optString("message");
					// A missing or empty "message" means no popup; the step completes with SUCCESS
					// immediately.
					if(TextUtils.isEmpty(content)) listener.callback(ABResult.SUCCESS); 
					else {
						final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
						container.post(new Runnable() {
							
							@Override
							public void run() {
								// With a non-null root, inflate attaches the layout to container
								// and returns container itself, so the findViewById calls below
								// search the whole content view.
								View view = activity.getLayoutInflater().inflate(R.layout.promopopup, container);
								final View mContainer = view.findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);					
								WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Log.i("XXX", "OK CALLBACK");
										mContainer.setVisibility(View.INVISIBLE);
										listener.callback(ABResult.SUCCESS);
									}
								});
								// Using the server URL as the base URL lets relative links and
								// resources in the HTML resolve against that server.
								mWebView.loadDataWithBaseURL(getServer(), content, "text/html", "utf-8", null);
						}});
					}
				} catch(Exception e) {
					e.printStackTrace();
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}

	public void addContentToTree(final Activity activity,
			final ArrayList<Integer> position, final JSONArray json) {
		
			// Each entry but the last is an index into a "child" array one level deeper, and the
			// last index's object gets its "child" replaced by json. Example: [2, 0] sets
			// categories[2].child[0].child = json. Only the in-memory app JSON changes; setJsonApp
			// is not called.
			if(position != null && position.size() != 0) {
				try {
					JSONArray categories = getJsonApp(activity).getJSONArray("categories");
					int i;
					for(i = 0; i < position.size() - 1; i++)
						categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
					categories.getJSONObject(position.get(i)).put("child", json);		
					} catch (JSONException e) {
					e.printStackTrace();
				}
			}

	}
	
	/**
	 * Return the category at the given positions of the application JSON
	 * @param positions
	 */
	public static JSONObject getABCategory(final Activity activity, final ArrayList<Integer> positions) {
		// Walks the same index path as addContentToTree. Example: [1, 3] returns
		// categories[1].child[3]. A null or empty path returns the whole app JSON. Out-of-range
		// indexes or missing "child" arrays give null.
		JSONObject category = getJsonApp(activity);
		if (positions != null && positions.size() != 0) {
			try {
				JSONArray categories = category.getJSONArray("categories");
				int i;
				for (i = 0; i < positions.size() - 1; i++) {
					categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
				}
				category = categories.getJSONObject(positions.get(i));
			} catch (NullPointerException e) {
				e.printStackTrace();
				category = null;
			} catch (JSONException e) {
				e.printStackTrace();
				category = null;
			}
		}
		return category;
	}

	public void facebookLoginClicked(final Activity activity, final String facebookId, final Bundle savedInstanceState, OnABAuthListener callback) {

		// Both are kept in fields because the session reports back later through call(), which has
		// no other way to reach them.
		this.activity = activity;
		this.authCallback = callback;

		Session session = null;
		if (savedInstanceState != null) {
		    // A session saved in the instance state is restored first; a new one is built from
		    // facebookId only when that yields nothing.
		    session = Session.restoreSession(activity, null, this, savedInstanceState);
		}
		if (session == null) {
		    session = new Session.Builder(activity).setApplicationId(facebookId).build();
		}
		Session.setActiveSession(session);
		// A session with a cached token is opened straight away without any network check.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
		    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		}

		// For CREATED the session is opened for read. For CLOSED_LOGIN_FAILED or CLOSED,
		// openActiveSession is used instead. Without network only a message bar is shown and
		// authCallback is not called.
		if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
				if (Utilities.isNetworkAvailable(activity)) {
					if (!session.isOpened() && !session.isClosed()) {
						facebookSessionStarted = true;
						session.openForRead(new Session.OpenRequest(activity).setCallback(this));
					} else {
						Session.openActiveSession(activity, true, this);
						facebookSessionStarted = true;
					}
				} else getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		// Every session state change, including errors, is handled by facebookView; the exception
		// argument is not inspected.
		facebookView(session);
	}

	/**
	 * On an open session the token is sent to the facebook_register endpoint on a separate thread,
	 * and the returned "user_profile" is stored. authCallback receives SUCCESS right after the
	 * thread starts, without waiting for the server.
	 */
	private void facebookView(final Session session) { // Facebook callbacks
		if (session.isOpened()) {

			setFacebookPreferences(true);

			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, String> data = new HashMap<String, String>();

					String url = getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId());

					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(final DownloadData response) {
							String sResponse = response._result;
							try {					
								JSONObject jResponse = new JSONObject(sResponse);
								// A missing "user_profile" makes opt return null and toString
								// throw; the empty catch then leaves the stored profile unchanged.
								setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch(Exception e){
							}
						}
					}, false);
				}
				
			}).start();
			
			authCallback.onAuthListener(ABResult.SUCCESS);

		} else if (facebookSessionStarted && session.isClosed()) {
			// authentication errors (user denied authentication, facebook app error) are not handled
		}
	}

	@SuppressWarnings("deprecation")
	public void onClickLogout(final Activity activity) {
		// Does nothing when there is no active session or it is already closed; otherwise the
		// token is cleared and the Facebook flag reset.
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
			setFacebookPreferences(false);
		}
	}

	/**
	 * Syncs the "beacons" array of the app JSON into the local beacon table, then runs the
	 * Bluetooth check. Without beacons the step completes with SUCCESS at once.
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if (!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			JSONObject json = getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");

			if(ibeacons != null && ibeacons.length() > 0) {
				Log.i("XXX", "beacon");
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();

				// disable all beacons
				dbHelper.disableAllBeacons();

				Cursor c = dbHelper.getAllBeacons();
				while(c.moveToNext()) {
					// Existing ids are collected before the loop so each JSON entry can be routed
					// to update or insert.
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				for (int x = 0; x < ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);

					// optInt is boxed to Integer and contains compares with equals, so ids match
					// by value; an entry without "id" is treated as id 0.
					if(ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"),
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"),
								ibeacon.optInt("major"),
								ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"),
								ibeacon.optDouble("latitude"),
								ibeacon.optString("message"),
								ibeacon.optString("redirect_url"),
								ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
					} else
						dbHelper.addBeacon(ibeacon.optInt("id"),
								ibeacon.optBoolean("enabled"),
								ibeacon.optString("uuid"),
								ibeacon.optInt("major"),
								ibeacon.optInt("minor"),
								ibeacon.optDouble("longitude"),
								ibeacon.optDouble("latitude"),
								ibeacon.optString("message"),
								ibeacon.optString("redirect_url"),
								ibeacon.optString("distance"),
								ibeacon.optInt("timeout"));
				}
				dbHelper.close();
				// SUCCESS is reported whatever boolean verifyBluetooth passes back, so the caller
				// always proceeds once the check answers.
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					@Override
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			}
		}
	}

	/**
	 * Stores the profile string as given; facebookView calls this with the server's "user_profile"
	 * value.
	 */
	public void setUserProfile(final Context context, final String profile){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putString("user_profile", profile).commit();
	}

	public String getUserProfile(final Context context){
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}

	public boolean enabledUserProfile(final Context context) {
		String profile = getUserProfile(context);
		// A profile counts as present only when its string is longer than three characters: "" or
		// "{}" gives false, "{\"a\":1}" (7 characters) gives true.
		return profile.length() > 3;
	}
}
