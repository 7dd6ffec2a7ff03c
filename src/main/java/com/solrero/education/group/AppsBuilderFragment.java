/*
 * Shows one level of a category tree from the app JSON as a list, and opens a deeper level, a feed
 * slider or a web page when a row is tapped. onCreate resolves the category from the treeCategory
 * index path and prepares a listener. onActivityCreated asks the application to check sign-in and,
 * with the result, posts that listener to the view, and the listener builds the adapter. Each tap
 * copies the path, appends the row index and hands it to the next fragment. The options menu adds
 * a logout entry when the app enables it.
 */
package com.solrero.education.group;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsBuilderFragment extends Fragment {

	protected View view;
	protected JSONObject json;
	protected JSONArray items;
	protected boolean home;
	protected AppsBuilderApplication.OnJobCompleteListener contentPrepared;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment must be created with an arguments bundle; home defaults to false when the
		// key is absent.
		home = getArguments().getBoolean("home", false);
		// treeCategory is a list of row indexes from the root, built up one index per level by the
		// click handler below.
		json = AppsBuilderApplication.getABCategory(getActivity(), getArguments().getIntegerArrayList("treeCategory"));
		contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() {
			@Override
			public void callback(final AppsBuilderApplication.ABResult result) {
				// Only a SUCCESS result fills the list; any other result leaves the list empty.
				if(AppsBuilderApplication.ABResult.SUCCESS.equals(result)) listCategories();
			}
		};
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.simplelistview, container, false);
		setHasOptionsMenu(true);
		Utilities.setIconTitleActionBar(getActivity(), home, json);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final FragmentActivity activity = getActivity();
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		app.checkAuthApp(activity, view, json, new AppsBuilderApplication.OnABAuthListener() {
			@Override
			public void onAuthListener(final AppsBuilderApplication.ABResult result) {
				// Posting to the view runs the list building on the main thread, where adapter and
				// list calls must happen.
				view.post(new Runnable() {
					@Override
					public void run() {
						if(contentPrepared != null) contentPrepared.callback(result);
					}
				});
			}
		}, false);
	}

	private void listCategories() {
		final FragmentActivity activity = getActivity();
		// Returns early if the fragment was detached or never got its view or category before the
		// posted callback ran.
		if(activity == null || json == null || view == null) return;
		// Uses the child array when the category has one, otherwise the categories array.
		items = json.optJSONArray(json.has("child") ? "child" : "categories");

		final AppsBuilderAdapter adapter = new AppsBuilderAdapter(activity, R.layout.griditem, true);
		adapter.setItems(items);
		adapter.setJSTitleKeys(getString(R.string.CATEGORIES_TITLE_STYLE), "title");
		// Icons are drawn as 48 dp squares and cropped to fill.
		adapter.setJSImageKey("icon", true, 48, true);

		final ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				final JSONObject category = items.optJSONObject(position);
				if(category == null) return;
				final ArrayList<Integer> treeCategory = getArguments().getIntegerArrayList("treeCategory");
				// Copies the path so the next fragment's arguments never share a list with this
				// one's; a path of [2] and a tap on row 0 gives [2, 0].
				final ArrayList<Integer> tree = treeCategory != null ? new ArrayList<Integer>(treeCategory) : new ArrayList<Integer>();
				tree.add(position);

				final Bundle args = new Bundle();
				final Class<?> fragmentClass;
				// The checks run in order: an items array wins over a child array, and a category
				// with neither opens as a web page.
				if(category.has("items")) {
					final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					final String type = category.optString("type");
					args.putString("feed", app.setNextFeed(activity, category));
					args.putInt("index", 0);
					// An empty type string is passed on as null.
					args.putString("feedType", TextUtils.isEmpty(type) ? null : type);
					fragmentClass = AppsBuilderFragmentWebViewSlider.class;
				} else if(category.has("child")) {
					args.putIntegerArrayList("treeCategory", tree);
					fragmentClass = AppsBuilderFragment.class;
				} else {
					args.putBoolean("webview", true);
					args.putIntegerArrayList("treeCategory", tree);
					fragmentClass = AppsBuilderFragmentWebView.class;
				}
				// Adding the transaction to the back stack lets Back return to this list.
				activity.getSupportFragmentManager().beginTransaction()
					.replace(R.id.frameLayout, Fragment.instantiate(activity, fragmentClass.getName(), args))
					.addToBackStack(null)
					.commit();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		final AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
		// The findItem check stops repeated menu creation from adding a second logout entry.
		if(app.getButtonLogoutEnabled(getActivity()) && menu.findItem(AppsBuilderApplication.MENU_LOGOUT) == null)
			menu.add(0, AppsBuilderApplication.MENU_LOGOUT, 0, "Logout");
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if(item.getItemId() == AppsBuilderApplication.MENU_LOGOUT) {
			final AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
			app.logout(getActivity(), null);
			// Rebuilds the menu so onCreateOptionsMenu runs again after logout has changed the
			// setting.
			getActivity().supportInvalidateOptionsMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
