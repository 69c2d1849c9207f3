/*
 * Backs Volley's ImageLoader with an LruCache whose capacity and entry sizes are both counted in
 * kilobytes.
 */
package com.raldefen.images;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory image cache for Volley's ImageLoader, keyed by its cache key and sized in kilobytes
 * at 1/8 of the heap that the VM may use.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	private static final int MEM_CACHE_FRACTION = 8;

	public BitmapLruCache() {
		// With a 64 MB heap limit this is 65536 KB / 8 = 8192 KB.
		super((int) (Runtime.getRuntime().maxMemory() / 1024) / MEM_CACHE_FRACTION);
	}

	@Override
	protected int sizeOf(final String key, final Bitmap bitmap) {
		// Rounded down to whole kilobytes: a 100x100 ARGB_8888 bitmap has 400-byte rows, so it
		// counts as 40000 / 1024 = 39.
		return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	}

	@Override
	public Bitmap getBitmap(final String url) {
		return get(url);
	}

	@Override
	public void putBitmap(final String url, final Bitmap bitmap) {
		put(url, bitmap);
	}
}
