/*
 * Shows a tinted progress screen while the app definition JSON downloads, then replaces itself
 * with the home category list. A fresh download that passes the application's integrity check is
 * written to the cache. Otherwise the cached copy is parsed and checked, and if that fails too a
 * message bar reports it and nothing else happens. Once the JSON is stored, the auth check,
 * mailing list, promo popup and beacon steps run one after another. Each starts from the previous
 * step's callback, and only the last one schedules the switch to the home fragment.
 */
package com.solrero.education.group;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

public class AppsBuilderFragmentSplash extends Fragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.progress_content, container, false);
		Utilities.setLayoutLoading(getActivity(), view, R.id.progress_layout, android.R.id.progress, null);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final FragmentActivity activity = getActivity();
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		final String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId());

		Utilities.getRemoteFile(activity, url, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(final AppsBuilderApplication.DownloadData data) {
				JSONObject json = null;
				try {
					// data._result is null when the request failed; the constructor then throws,
					// and the integrity check receives a null json.
					json = new JSONObject(data._result);
				} catch (Exception e) {
					json = null;
				}

				if(app.checkForIntegrity(activity, json).equals(AppsBuilderApplication.ABResult.SUCCESS)) {
					// Only a response that passed the check replaces the cache, so a bad download
					// never overwrites the last good copy.
					Utilities.setCacheJsonFile(activity, data._result);
				} else {
					final String cache = Utilities.getCacheJsonFile(activity);
					try {
						// An empty cache string, which readCacheFile returns for a missing file,
						// goes straight to null without parsing.
						json = TextUtils.isEmpty(cache) ? null : new JSONObject(cache);
					} catch (Exception e) {
						json = null;
					}
					if(!app.checkForIntegrity(activity, json).equals(AppsBuilderApplication.ABResult.SUCCESS)) {
						app.getAbMessageBar(activity, true).show("Unable to load the app. Check your internet connection.", "OK", -1, null);
						return;
					}
				}

				AppsBuilderApplication.setJsonApp(activity, json);
				app.checkForAuth(activity);
				app.mailingList(activity, new AppsBuilderApplication.OnJobCompleteListener() {
					@Override
					public void callback(final AppsBuilderApplication.ABResult result) {
						app.promoPopup(activity, new AppsBuilderApplication.OnJobCompleteListener() {
							@Override
							public void callback(final AppsBuilderApplication.ABResult result) {
								app.beacons(activity, new AppsBuilderApplication.OnJobCompleteListener() {
									@Override
									public void callback(final AppsBuilderApplication.ABResult result) {
										AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
											@Override
											public void run() {
												// Skips navigation if the fragment was removed while
												// the chained steps ran.
												if(!isAdded()) return;
												final Bundle args = new Bundle();
												args.putBoolean("home", true);
												// commitAllowingStateLoss lets the switch go through
												// even if the activity has already saved its state
												// by the time the chain ends.
												activity.getSupportFragmentManager().beginTransaction()
													.replace(R.id.frameLayout, Fragment.instantiate(activity, AppsBuilderFragment.class.getName(), args))
													.commitAllowingStateLoss();
											}
										});
									}
								});
							}
						});
					}
				});
			}
		}, false);
	}
}
