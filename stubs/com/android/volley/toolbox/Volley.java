/*
 * Stand-in for the two members of Volley's Volley class that the app calls and served Volley 1.0.19
 * lacks: a request queue whose disk cache is a named folder under the cache dir, and the emptying of
 * that folder. The queue, cache and network are served Volley's own.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

	public static RequestQueue newRequestQueue(final Context context, final String folder) {
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), folder)),
				new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}

	public static void clear(final Context context, final String folder) {
		new DiskBasedCache(new File(context.getCacheDir(), folder)).clear();
	}
}
