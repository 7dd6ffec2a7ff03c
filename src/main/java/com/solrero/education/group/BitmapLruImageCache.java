/*
 * Two-level image cache for Volley's ImageLoader. getBitmap looks first in a static map of soft
 * references and then in the LRU cache. putBitmap writes to both, and it empties the soft map once
 * that map holds more than 25 entries. The map is shared by all instances, and each constructor
 * replaces it.
 */
package com.solrero.education.group;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapLruImageCache extends LruCache<String, Bitmap> implements
		ImageLoader.ImageCache {
	private final String TAG = this.getClass().getSimpleName();
	static HashMap<String, SoftReference<Bitmap>> bitmapMap;
	SoftReference<Bitmap> bitmapRef;

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
		bitmapMap = new HashMap<String, SoftReference<Bitmap>>();
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Sizes are in bytes, so maxSize is a byte budget; for example, 400 row bytes times a
		// height of 300 counts as 120000.
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {
		if (bitmapMap != null) {
			bitmapRef = bitmapMap.get(url);
			if (bitmapRef != null) {
				return bitmapRef.get();				
			}
		}

		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		if (bitmapMap != null) {
			// A full clear, rather than evicting single entries, keeps the map at 26 entries or
			// fewer.
			if (bitmapMap.size() > 25) {
				bitmapMap.clear();
			}
			bitmapRef = new SoftReference<Bitmap>(bitmap);
			try {
				bitmapMap.put(url, bitmapRef);
			} catch (NullPointerException e) {				
				e.printStackTrace();
			}
		}
		put(url, bitmap);
	}
}
