/*
 * Memory cache of bitmaps keyed by URL for Volley's ImageLoader. getInstance lazily builds one
 * shared instance under a class lock. The LruCache evicts least-recently-used bitmaps once their
 * summed byte sizes pass the limit.
 */
package cn.telnolio.telnolio.util.others;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's memory image cache: one LruCache of bitmaps, an eighth of the VM's memory, sized in bytes.
 */
public class ImageLruCache implements ImageLoader.ImageCache {

	private static ImageLruCache instance;

	private final LruCache<String, Bitmap> mCache;

	private ImageLruCache() {
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes in bytes to match the byte limit: a 100 × 100 ARGB_8888 bitmap counts 400
				// × 100 = 40000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static synchronized ImageLruCache getInstance() {
		if (instance == null)
			instance = new ImageLruCache();
		return instance;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return mCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		mCache.put(url, bitmap);
	}
}
