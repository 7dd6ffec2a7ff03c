/*
 * Shows a swipeable pager with one page for each entry in a feed's "items" array, opening at a
 * given index. onCreate installs the contentPrepared callback. That callback loads the feed
 * through the application, keeps it in json and items, and attaches a WebViewPagerAdapter to the
 * pager. It finds the pager in view by pagerViewId, so onCreateView must have run before the
 * callback fires. Each page gets a copy of the whole feed whose "items" holds only that page's
 * entry, and the share menu item sends the title and link of the page on screen.
 */
package com.solrero.education.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentWebViewSlider extends AppsBuilderFragment {

	
	/**
	 * index is the page to open once the content is ready; pagerViewId is the generated id that
	 * onCreateView gives the pager.
	 */
	private int index, pagerViewId;
	private ViewPager pager;
	private WebViewPagerAdapter webViewPageAdapter;
	private String feedType;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// When the arguments carry no feedType the fragment falls back to "web", so later code and
		// each page always get a non-null type.
		feedType = getArguments().getString("feedType");
		
		if(feedType == null)
		{
			feedType = "web";
		}
		
		contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() 
		{
			@Override
			public void callback(AppsBuilderApplication.ABResult success) 
			{
				// Only a SUCCESS result builds the pager; any other result leaves pager null,
				// which makes shareItem and onResume do nothing.
				if(success.equals(AppsBuilderApplication.ABResult.SUCCESS))
				{
					AppsBuilderApplication app = (AppsBuilderApplication)getActivity().getApplication();
					
					index = getArguments().getInt("index");
					
					try
					{
						JSONObject feed = app.getFeed(getActivity(), getArguments().getString("feed"));
						items = feed.optJSONArray("items");
						json = feed;
					}
					catch(Exception e)
					{
						// A failed feed load returns before the adapter is made, so no pages are
						// shown.
						e.printStackTrace();
						return;
					}
					
					webViewPageAdapter = new WebViewPagerAdapter(getActivity().getSupportFragmentManager());
					pager = (ViewPager)view.findViewById(pagerViewId);
					
					pager.setAdapter(webViewPageAdapter);
					pager.setPageMargin(25);
					pager.setCurrentItem(index);
				}
				
			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		view = inflater.inflate(R.layout.slider_page, container, false);
		
		// The layout's fixed pager id is replaced with a generated one, and the callback finds the
		// pager by this stored value rather than by R.id.view_pager.
		pagerViewId = Utilities.generateViewId();
		
		view.findViewById(R.id.view_pager).setId(pagerViewId);
		
		//NOT SHOW ICON, TITLE IN FRAGMENT TAB SLIDER
		if(!getArguments().getBoolean("fragmentTabSlider", false))
		{
			Utilities.setIconTitleActionBar(getActivity(), home, json);
				
			setHasOptionsMenu(true);
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() 
	{                  
		super.onResume();
		
		if(pager != null)
		{
			pager.setCurrentItem(pager.getCurrentItem());
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		//MANAGE OPTION MENU
		super.onCreateOptionsMenu(menu, inflater);
		
		//PREPARE OPTIONS MENU IF NEEDED
		if(feedType != null)
		{
			// Inflating only when no share item exists keeps the menu from getting a second copy
			// when another fragment has already added one.
			if(menu.findItem(R.id.share) == null)
			{
				inflater.inflate(R.menu.newsmenu, menu);

				boolean sharing = true;
				JSONObject option = json.optJSONObject("option");
				
				if(option != null)
				{
					// Sharing stays on unless the feed's "option" object sets allow_sharing to
					// false, in which case the share item gets a null icon.
					sharing = option.optBoolean("allow_sharing", true);
				}
				
				if(sharing)
				{
					Utilities.setIconMenu(getActivity(), "share", menu.findItem(R.id.share));
				}
				else
				{
					Utilities.setIconMenu(getActivity(), null, menu.findItem(R.id.share));
				}
			}
		}

		//HIDE SEARCH ITEM
		if(menu.findItem(R.id.search) != null)
		{
			menu.removeItem(R.id.search);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean consumed = false;
		//HANDLE ITEMS ACTION CLICK
		if(item.getItemId() == R.id.share)
		{
			shareItem();
			consumed = true;
		}
		else
		{
			consumed = super.onOptionsItemSelected(item);
		}
		
		return consumed;
	}
	
	private void shareItem() 
	{
		// Nothing to share until the content callback has built the pager.
		if(pager == null) return;
		int indexItem = pager.getCurrentItem();

		try 
		{
			String title = items.getJSONObject(indexItem).getString("title");
			String url = items.getJSONObject(indexItem).getString("link");
			
			// An empty link shows a message instead of opening the share chooser.
			if(url == null || TextUtils.isEmpty(url))
			{
				((AppsBuilderApplication)getActivity().getApplication()).getAbMessageBar(getActivity(), true).show("There is no url to share!", "OK", -1);
			}
			else
			{				
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);

				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Look at: " + title);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
				
				startActivity(Intent.createChooser(sharingIntent,"Share"));
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}	
	
	public class WebViewPagerAdapter extends  FragmentStatePagerAdapter 
	{
		public WebViewPagerAdapter(FragmentManager fm) 
		{
			super(fm);
		}	

		@Override
		public int getCount() 
		{
			return items.length();
		}

		@Override
		public Fragment getItem(int position) 
		{
			JSONObject itemFeed = null;
			
			try
			{
				// Copies json by writing it out and parsing it again, so replacing "items" leaves
				// the shared feed unchanged; for position 2 the page's feed holds items[2] as a
				// single object under "items".
				itemFeed = new JSONObject(json.toString());
				
				itemFeed.put("items", items.optJSONObject(position));
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			
			return AppsBuilderFragmentWebView.newInstance(getActivity(), position, feedType, itemFeed.toString());
		}		
    }
}
