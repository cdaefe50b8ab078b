/*
 * Holds one app-wide Volley RequestQueue and an ImageLoader backed by the ImageLruCache instance,
 * both created on the first getInstance call and shared afterwards.
 */
package cn.telnolio.telnolio.util.others;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/*
 * 图片缓存工具类, 持有 Volley 的 RequestQueue 与使用内存缓存的 ImageLoader.
 * 通过 public static ImageCacheUtil getInstance(Context context) 获得引用.
 * 例如: ICU = ImageCacheUtil.getInstance(this.getApplicationContext());
 * 		mVolleyQueue = ICU.getRequestQueue();
 *      mImageLoader = ICU.getImageLoader();
 */

public class ImageCacheUtil {

	private static final byte[] lock = new byte[0];

	private static ImageCacheUtil instance = null;
	
	private RequestQueue mRequestQueue = null;
	
	private ImageLoader mImageLoader = null;
	
	private ImageCacheUtil(Context context) {
		this.mRequestQueue = Volley.newRequestQueue(context);
		ImageLruCache imageLruCache = ImageLruCache.getInstance();
		this.mImageLoader = new ImageLoader(this.mRequestQueue, imageLruCache);
	}
	
	/*
	 * Singleton
	 */
	public static synchronized ImageCacheUtil getInstance(Context context) {
		// Only the first caller's context is used to build the queue; later calls return the same
		// instance whatever context they pass.
		if(instance == null) {
			synchronized(lock) {
				if(instance == null) {
					instance = new ImageCacheUtil(context);
				}
			}
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return this.mRequestQueue;
	}
	
	public ImageLoader getImageLoader() {
		return this.mImageLoader;
	}
}
