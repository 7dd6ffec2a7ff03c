package com.solrero.education.group;

import android.app.Activity;

public class JSONManager {

	/**
	 * A page's HTML, fetched and kept in the cache; the kept copy when the fetch fails
	 */
	public static void getUrlContent(final Activity activity, final String url,
			final AppsBuilderApplication.OnAsyncDownloadCompleteListener listener) {
		// Cache name comes from the URL's hashCode, so two URLs with equal hashes share one file.
		final String name = "page_" + Integer.toHexString(url.hashCode()) + ".html";
		Utilities.getRemoteFile(activity, url, null, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(final AppsBuilderApplication.DownloadData data) {
				// A null result means the fetch failed. The kept copy is used instead, or "" when
				// there is none.
				if (data._result != null) Utilities.writeCacheFile(activity, name, data._result);
				else data._result = Utilities.readCacheFile(activity, name);
				// Runs on the download thread, not the UI thread.
				listener.onAsyncDownloadComplete(data);
			}
		}, false);
	}
}
