/*
 * Shows one content item, either as a video or in a WebView, and picks the mode from its fragment
 * arguments. onCreate reads either a section JSON (when "webview" is set) or a feed index and
 * type, and onCreateView inflates the matching layout. onActivityCreated waits for the
 * application's auth check, then prepareContent fills the view on the main thread. The item's
 * content may be inline HTML with CSS, a link, a site URL (loaded directly or fetched and cached),
 * or Base64 HTML. Visibility hints and lifecycle callbacks pause and resume the WebView and the
 * video player, and cancelLoadingView and setValue let outside code drive the loading overlay and
 * the progress bar.
 */
package com.solrero.education.group;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.solrero.education.group.Other.MessageBar;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentWebView extends Fragment {

	/**
	 * HTML prefix placed before inline content: an optional header plus a style block. It stays
	 * null unless a news feed or a "css" option sets it.
	 */
	private String css;
	private WebView mWebView;
	private View view, progressLayout;
	private int index;
	private boolean home, webview;
	private VideoView mVideoView;
	private ViewStub loading;
	private MediaPlayer mediaPlayer;
	/**
	 * Latest visibility hint from the pager. onPrepared starts playback only when it is true;
	 * otherwise setUserVisibleHint starts playback later.
	 */
	private boolean isFragmentVisible;
	private String feedType;
	/**
	 * Section configuration. It is passed to Utilities for action bar, progress colour and banner
	 * styling, and it is null outside webview mode unless parsing set it.
	 */
	private JSONObject json;
	/**
	 * Only assigned when the inflated layout contains R.id.progressBar.
	 */
	private ProgressBar progressBar;
	private static final String TAG = "AppsBuilderFragmentWebView";

	/**
	 * The item is the feed entry serialized as a JSON string; prepareContent parses it back from
	 * "itemFeed". No "webview" flag is stored here, so onCreate sends these instances down the
	 * feed branch.
	 */
	public static AppsBuilderFragmentWebView newInstance(Activity activity,int position, String feedtype, String item) {
		final AppsBuilderFragmentWebView fragment = new AppsBuilderFragmentWebView();
		Bundle data = new Bundle();
		data.putInt("index", position);
		data.putString("feedtype", feedtype);
		data.putSerializable("itemFeed", item);
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing flags default to false.
		home = getArguments().getBoolean("home", false);
		webview = getArguments().getBoolean("webview", false);
		
		// In webview mode the section JSON comes either as a ready string under "json" or is
		// resolved from the "treeCategory" index path. A parse failure leaves json null.
		if(webview) {
			String sJson = getArguments().getString("json");
			if(sJson != null) {
				try {
					json = new JSONObject(sJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				ArrayList<Integer> treeCategory = getArguments().getIntegerArrayList("treeCategory");
				json = AppsBuilderApplication.getABCategory(getActivity(), treeCategory);
			}
		} else {
			// Without arguments the feed defaults to index 1 and type "web".
			index = getArguments()!=null ? getArguments().getInt("index") : 1;
			feedType = getArguments()!=null ? getArguments().getString("feedtype") : "web";
		}
		
		// Inside a tab slider the host owns the action bar, so only a standalone webview section
		// styles it.
		if(webview && !getArguments().getBoolean("fragmentTabSlider",false))
		{
			Utilities.setLayoutActionBar(((ActionBarActivity)getActivity()),home,json);
		}
	}

	/**
	 * Refreshes the action bar title from json, unless the fragment sits in a tab slider.
	 */
	protected void updateActionBarTitle()
	{
		if(!getArguments().getBoolean("fragmentTabSlider",false))
			Utilities.setTitleActionBar(getActivity(),json, home);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		// setLayout (via prepareLayout) assigns view, so it must run before the progress bar
		// lookup.
		prepareLayout(inflater,container);
		
		if(view.findViewById(R.id.progressBar) != null)
		{
			// The maximum is 100, so setValue expects a percentage; for example, 45 fills the bar
			// to 45%. Both the header bar and the overlay's android.R.id.progress take colours
			// from json.
			progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
			progressBar.setProgress(0);
			progressBar.setMax(100);
			progressBar.setVisibility(View.VISIBLE);
			Utilities.setProgressHeaderColor(getActivity(),view,R.id.progressBar,json);
			Utilities.setProgressHeaderColor(getActivity(),view,android.R.id.progress,json);
			Utilities.setAdv(getActivity(),view);
		}
		
		return view;
	}

	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		// Content is not prepared until checkAuthApp reports a result. The callback then reposts
		// its work through prepareRunnableMainThread before touching any views.
		AppsBuilderApplication app = (AppsBuilderApplication)getActivity().getApplication();
		app.checkAuthApp(getActivity(), getView(), json, new AppsBuilderApplication.OnABAuthListener() {
			
			@Override
			public void onAuthListener(final AppsBuilderApplication.ABResult success) {
			
				AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
					
					@Override
					public void run() {
						
						if(success.equals(AppsBuilderApplication.ABResult.SUCCESS))
						{
							try {
								// Any exception while building the content is caught here and
								// Utilities.clearHistory is called, so the fragment does not
								// crash.
								prepareContent(savedInstanceState);
							} catch (Exception e) {
								e.printStackTrace();
								Utilities.clearHistory(getActivity(), false);
							}
						}
						else {
							// On failure a message bar offers OK, and tapping it reveals the
							// activity's auth view so the user can log in again.
							MessageBar mMessageBar = app.getAbMessageBar(getActivity(),true);

                    		mMessageBar.show("Login failed. Please check your credentials and try again", "OK", -1, new MessageBar.OnMessageClickListener() {
								
								@Override
								public void onMessageClick() {
									 getActivity().findViewById(R.id.auth).setVisibility(View.VISIBLE);
								}
							});
						}
					}
				});	
			}
		},false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only standalone webview sections add an options menu. All other cases reset the icon and
		// title with a null section.
		if(webview && !getArguments().getBoolean("fragmentTabSlider",false))
		{
			setHasOptionsMenu(true);
			Utilities.setIconTitleActionBar(getActivity(), home, json);
		}
		else
			Utilities.setIconTitleActionBar(getActivity(), home, null);

		// The WebView follows the fragment's pause and resume so page media and timers stop while
		// it is in the background.
		if(mWebView!=null)
			mWebView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mWebView!=null)
			mWebView.onPause();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// In a pager this hint changes as pages are swiped, possibly before the player or WebView
		// exists, so both are null-checked.
		isFragmentVisible = isVisibleToUser;
	    
		if(mediaPlayer!=null){
	        if (isFragmentVisible) {
	        	loading.setVisibility(View.INVISIBLE);
	        	// Playback starts only when the position is 0, meaning the video never ran. A
	        	// video paused midway by swiping away is not resumed here.
	        	if(mediaPlayer.getCurrentPosition() == 0)
	        		mediaPlayer.start();
	        } else {
	        	mediaPlayer.pause();
	        }
		}
		
		if(mWebView!=null)
			if(!isVisibleToUser)
			{
				// When the page is hidden, any views placed in the video container are removed and
				// the web content is shown again before the WebView pauses.
				if(view.findViewById(R.id.video) != null)
				{
					view.findViewById(R.id.webcontent).setVisibility(View.VISIBLE);
					view.findViewById(R.id.video).setVisibility(View.GONE);
					((ViewGroup)view.findViewById(R.id.video)).removeAllViews();
				}
				mWebView.onPause();
			}
			else {
				mWebView.onResume();
			}
	}
	
	/**
	 * Hook that lets subclasses wrap layout creation; by default it simply delegates to setLayout.
	 */
	protected void prepareLayout(LayoutInflater inflater, ViewGroup container)
	{
		setLayout(inflater,container);
	}
	
	

	/**
	 * Chooses one of three layouts. A webview section gets a white background plus banners from
	 * "layoutoption". A video feed gets the video layout with its loading stub inflated. Any other
	 * feed keeps progressLayout for cancelLoadingView.
	 */
	protected void setLayout(LayoutInflater inflater, ViewGroup container)
	{
		if(webview)
		{
			view = inflater.inflate(R.layout.webview, container, false);
			view.setBackgroundColor(Color.WHITE);
			
			setLoadingView();
			JSONObject layoutOption = json.optJSONObject("layoutoption");
			Utilities.setBanners(getActivity(),view,layoutOption,null);
		}
		else if(feedType.equalsIgnoreCase("video"))
		{
			view = inflater.inflate(R.layout.videoview, container, false);
			loading = (ViewStub)view.findViewById(R.id.loading);
			loading.inflate();
		}
		else
		{
			view = inflater.inflate(R.layout.webview, container, false);
			setLoadingView();
			progressLayout = view.findViewById(R.id.progress_layout);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		try {
			// Clearing first drops items contributed elsewhere, so only this fragment's home menu
			// remains.
			menu.clear();
			if (home && menu.findItem(R.id.info) == null) {
				inflater.inflate(R.menu.homemenu, menu);
				Utilities.setIconMenu(getActivity(),"credits", menu.findItem(R.id.info));
				// The reload item is shown only in the demo app; otherwise it is hidden and
				// disabled.
				if(AppsBuilderApplication.isDemoApp()) Utilities.setIconMenu(getActivity(), "update", menu.findItem(R.id.reload));
				else menu.findItem(R.id.reload).setVisible(false).setEnabled(false);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the progress_content overlay on top of R.id.webcontent and styles it from json. It
	 * stays visible until cancelLoadingView hides it.
	 */
	private void setLoadingView()
	{
		ViewGroup root = (ViewGroup)view.findViewById(R.id.webcontent);
		
		LinearLayout mLinearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_content, root,false);
		
		root.addView(mLinearLayout);
		
		Utilities.setLayoutLoading(getActivity(),view,R.id.progress_layout, android.R.id.progress,json);
	
	}
	
	/**
	 * Runs after a successful auth check. A video feed configures the VideoView; everything else
	 * configures the WebView from either the section's "option" or the feed item's "option" and
	 * "items".
	 */
	private void prepareContent(final Bundle savedInstanceState)
	{
		final AppsBuilderApplication app = (AppsBuilderApplication)getActivity().getApplication();
		
		if(feedType != null && feedType.equalsIgnoreCase("video"))
		{
			String sItemFeed = (String)(getArguments().getSerializable("itemFeed"));
			JSONObject itemFeed = null;
			try {
				itemFeed = new JSONObject(sItemFeed);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}	
			// The "items" object carries "content", from which Utilities.getVideoUrl extracts the
			// playable URL.
			JSONObject item = itemFeed.optJSONObject("items");
	
			mVideoView = (VideoView) view.findViewById(R.id.fullvideoview);
			MediaController mediaController = new MediaController(getActivity());
			mediaController.setMediaPlayer(mVideoView);
			mediaController.setAnchorView(mVideoView);
			mVideoView.setMediaController(mediaController);
		
			final String sUrl = Utilities.getVideoUrl(item.optString("content"));
			
			if(!TextUtils.isEmpty(sUrl))
			{
				mVideoView.setVideoPath(sUrl);
				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// The player is kept so setUserVisibleHint can start or pause it when the
						// page visibility changes.
						mediaPlayer=mp;
						if (isFragmentVisible) {
							loading.setVisibility(View.INVISIBLE);
							mp.start();
				        }
					}
				});
			}
			else
			{
				// When no URL can be extracted, the overlay shows a message instead of spinning.
				TextView tv = (TextView)view.findViewById(R.id.message);
				tv.setText("video not found.");
				ProgressBar pb = (ProgressBar)view.findViewById(android.R.id.progress);
				pb.setVisibility(View.INVISIBLE);
			}
			
			mVideoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(((ActionBarActivity)getActivity()).getSupportActionBar().isShowing()){
					}
					return false;
				}
			});
			
		
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Finishing the activity when playback completes closes the video screen.
					getActivity().finish();
				}
			});
		}
		else
		{
			final JSONObject option;
			JSONObject item = null;
		
			// Webview sections take options from the section JSON, while feeds parse them from the
			// serialized item.
			if(webview)
					option = json.optJSONObject("option");
			else
			{
			
				String sItemFeed = (String)(getArguments().getSerializable("itemFeed"));
				JSONObject itemFeed = null;
				try {
					itemFeed = new JSONObject(sItemFeed);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				option = itemFeed.optJSONObject("option");
				item = itemFeed.optJSONObject("items");
			}
			
			mWebView = (WebView)view.findViewById(R.id.content);
			Utilities.setWebViewOptions(getActivity(),getActivity(), mWebView, this, option);
		
			mWebView.setOnKeyListener(new View.OnKeyListener() {
				// The back key navigates WebView history only when "backbtn_for_webview" is true
				// and there is history. Otherwise the listener returns false and the activity
				// handles back.
				final boolean backbtn_for_webview = option.optBoolean("backbtn_for_webview",false);
			 	@Override
	            public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean result=false;
					
					if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
	                	switch (keyCode) {
		                case KeyEvent.KEYCODE_BACK:
		                    if (mWebView.canGoBack() && backbtn_for_webview) {
		                    	 mWebView.goBack();
		                    	 result = true;
		                    	 
		                    }
		                }
					}
	                 
	                return result;
	            }
			});
	
			if(feedType != null && feedType.equalsIgnoreCase("news"))
			{
				try {
					String sItemFeed = (String)(getArguments().getSerializable("itemFeed"));
					JSONObject itemFeed = null;
					try {
						itemFeed = new JSONObject(sItemFeed);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					JSONObject infos = itemFeed.optJSONObject("infos");
					// The news header and CSS are combined into one prefix; if anything fails, css
					// becomes "" and the content loads unstyled.
					css = infos.optString("header") + "<style type='text/css'>"+infos.optString("css")+"</style>";
				} catch (Exception e1) {
					css = "";
					e1.printStackTrace();
				}
	
				mWebView.clearHistory();
				
				String s = item.optString("show");
		
				// When "show" is "content", the item's HTML is loaded inline, using the server as
				// base URL so relative links resolve against it.
				if(s.equals("content"))
				{
					final StringBuilder content = new StringBuilder(item.optString("content"));
					if(css != null)
						content.insert(0, css);
					mWebView.loadDataWithBaseURL(app.getServer(), content.toString(), "text/html", "utf-8", null);
					// This listener replaces the generic one above for inline news content.
					mWebView.setOnKeyListener(new View.OnKeyListener() {
						final boolean backbtn_for_webview = option.optBoolean("backbtn_for_webview",false);
					 	@Override
			            public boolean onKey(View v, int keyCode, KeyEvent event) {
							boolean result=false;
							
							if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
			                	switch (keyCode) {
				                case KeyEvent.KEYCODE_BACK:
				                    if (mWebView.canGoBack() && backbtn_for_webview) {
				                    	 mWebView.goBack();
				                    	 result = true;

				                    	 // Reload the original content once the history is exhausted
				                    	 Runnable updateWebView = new Runnable() {
												
												@Override
												public void run() {
													if(!mWebView.canGoBack())
													{
														   mWebView.loadDataWithBaseURL(app.getServer(), content.toString(), "text/html", "utf-8", null);
														   mWebView.clearHistory();
													}
												}
											};
											// The check runs 300 ms after goBack was issued, so
											// canGoBack reflects the history after that
											// navigation.
											new Handler().postDelayed(updateWebView, 300);
				                    }
				                }
							}
			                return result;
			            }
					});
				}
				else
				{
					String link = item.optString("link");
					// A link ending in "pdf" is wrapped in an embedded viewer URL, with the
					// original link appended as its url parameter. For example, "a/b.pdf" becomes
					// the viewer prefix followed by "a/b.pdf".
					if(link.endsWith("pdf"))link="http://docs.google.com/gview?embedded=true&url="+link;
					Log.i("XXX", "#"+link);
					mWebView.loadUrl(link,Utilities.getGenericAppsBuilderHeaders(getActivity(),false));
				}
			}
			else if(webview || feedType.equalsIgnoreCase("web"))
			{
				// Feeds take the item's "link". Webview sections leave sUrl null and fall through
				// to the option-driven branch below.
				String sUrl = null;
				if(!webview)
					sUrl = item.optString("link");
		
				if(sUrl != null)
				{
					final String url;
					// A leading slash is joined to the server with another slash, so "/page"
					// becomes server + "//page".
					if(sUrl.startsWith("/"))
						url = app.getServer() + "/" + sUrl;
					else url = sUrl;
					
					if(Uri.parse(url).isRelative())
					{
						String newUrl = "http://"+url;
						if(newUrl.endsWith("pdf"))newUrl="http://docs.google.com/gview?embedded=true&url="+newUrl;
						Log.i("XXX", "#"+newUrl);
						mWebView.loadUrl(newUrl,Utilities.getGenericAppsBuilderHeaders(getActivity(),false));
					}
					else 
					{
						String newUrl = url;
						if(newUrl.endsWith("pdf"))newUrl="http://docs.google.com/gview?embedded=true&url="+newUrl;
						Log.i("XXX", "#"+newUrl);
						mWebView.loadUrl(newUrl,Utilities.getGenericAppsBuilderHeaders(getActivity(),false));
					}
				}
				else
				{
					if(option != null && option.optString("type").equals("site"))
					{
						final String url = option.optString("url");
						if(!TextUtils.isEmpty(url))
						{
							if(option.optBoolean("cache", false))
							{
								URL uri=null;
								try {
									uri = new URL(url);
								} catch (MalformedURLException e) {
								}
								final String s;
								if(uri != null)
								{
									s=uri.getProtocol() + "://" + uri.getHost();
								}
								else s = app.getServer();
								
								
								JSONManager.getUrlContent(getActivity(), url,new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {

									@Override
									public void onAsyncDownloadComplete(final AppsBuilderApplication.DownloadData content) {
										AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
											@Override
											public void run() {
										        mWebView.loadDataWithBaseURL(s, content._result, "text/html", "utf-8", null);
											}
										});
									}
								});
							}
							else
							{
								// Uncached sites get the same slash, scheme and pdf normalization
								// as feed links.
								String realUrl = url;
								if(url.startsWith("/"))
									realUrl = app.getServer() + "/" + url;
								
								if(Uri.parse(realUrl).isRelative())
								{
									String newUrl = "http://"+realUrl;
									if(newUrl.endsWith("pdf"))newUrl="http://docs.google.com/gview?embedded=true&url="+newUrl;
									Log.i("XXX", "#"+newUrl);
									mWebView.loadUrl(newUrl,Utilities.getGenericAppsBuilderHeaders(getActivity(),false));
								}
								else 
								{
									String newUrl = realUrl;
									if(newUrl.endsWith("pdf"))newUrl="http://docs.google.com/gview?embedded=true&url="+newUrl;
									Log.i("XXX", "#"+newUrl);
									mWebView.loadUrl(newUrl,Utilities.getGenericAppsBuilderHeaders(getActivity(),false));
								}
							}

						}
					}
					else if(option != null)
					{
						// Otherwise the option carries Base64 HTML in "txt", prefixed with a style
						// block when "css" is present.
						if(option.has("css"))
						{
							css = "<style type='text/css'>" + option.optString("css")+ "</style>";
						}
						String content = option.optString("txt");
						
						// The decoded bytes are turned into a String with the platform default
						// charset.
						content = new String(Base64.decode(content, Base64.DEFAULT));
						
						final StringBuilder sbb = new StringBuilder(content);
						if(css != null)
							sbb.insert(0, css);
						
						mWebView.loadDataWithBaseURL(app.getServer(), sbb.toString(), "text/html", "utf-8", null);
					}
				}
				// History is cleared once the load has been issued, so canGoBack starts out false
				// for this content.
				mWebView.clearHistory();
			}
		}
	}

	/**
	 * The action bar height can change with orientation, so the parent of content_frame is padded
	 * again to sit below it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		 int actionBarHeight = Utilities.getActionBarHeight(getActivity());
		   // get the root view
		   FrameLayout rootView = (FrameLayout) getActivity().findViewById(R.id.content_frame).getParent();
		    // set the paddings
		   rootView.setPadding(0, actionBarHeight, 0, 0);
	}

	/**
	 * Public so the WebView setup, which receives this fragment in setWebViewOptions, can hide the
	 * overlay. The animation runs 350 ms later. In webview mode progressLayout is null, so the
	 * overlay is looked up in view instead.
	 */
	public void cancelLoadingView()
	{
		Runnable hideLoadingView = new Runnable() {
			@Override
			public void run() {
				if(progressLayout!= null)
					Utilities.showContentAnimation(getActivity(), null, progressLayout);
				else Utilities.showContentAnimation(getActivity(), null, view.findViewById(R.id.progress_layout));
			}
		};
		new Handler().postDelayed(hideLoadingView, 350);
	}
	
	/**
	 * Forwards a 0–100 value to the progress bar found in onCreateView.
	 */
	public void setValue(int progress) {
		progressBar.setProgress(progress);
	}
}
