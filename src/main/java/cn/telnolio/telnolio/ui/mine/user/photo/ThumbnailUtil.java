/*
 * Makes small, rotation-corrected thumbnails, names the accepted image extensions, and builds
 * records for picked photos. getDrawable reads only the image bounds, picks a power-of-two sample
 * size so the long side lands near 150 dp, decodes, then rotates by the picture's stored degree.
 * getSelectPhotoInfo wraps a thumbnail in a SoftReference record, and the destroy methods drop
 * references and ask for garbage collection.
 */
package cn.telnolio.telnolio.ui.mine.user.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.telnolio.telnolio.ui.common.base.BaseApplication;
import cn.telnolio.telnolio.util.others.ImageUtil;

import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.List;

public class ThumbnailUtil
{

	/**
	 * @param 唯一一个实例  
	 */
	private static ThumbnailUtil instance = new ThumbnailUtil();
	
	/**
	 * @param 缩略图边长 
	 */
	private static int bitmapSize = 150;
	
	public static ThumbnailUtil getInstance(){
		return instance;
	}

	/**
	 * With density 2 the target is 300 px; a 4000x3000 image gives log(300/4000)/log(0.5) ≈ 3.74,
	 * rounded to 4, so inSampleSize 16 and a 250x187 decode.
	 */
	public static Bitmap getDrawable(String imagePath)
	{
		Context context = BaseApplication.getInstance().getApplicationContext();
		Bitmap bm = null;

		try{
			int degree = ImageUtil.readPictureDegree(imagePath);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;//只回读原图的尺寸，不读原图
			BitmapFactory.decodeFile(imagePath, opts);
			int w = opts.outWidth;
			int h = opts.outHeight;
			float sysDensity = context.getResources().getDisplayMetrics().density;
			int screenW = (int) (bitmapSize * sysDensity + 0.5f);
			int screenH = (int) (bitmapSize * sysDensity + 0.5f);
			int scale = 1;
			if (screenW >= w && screenH >= h)
				scale = 1;
			else
			{
				scale = (int)Math.pow(2.0, (int)Math.round(Math.log(screenW/(double)Math.max(w, h))/Math.log(0.5)));
			}
			
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = scale;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			bm = BitmapFactory.decodeFile(imagePath, opts);
			bm = ImageUtil.rotaingImageView(degree, bm);
		}catch(OutOfMemoryError e){
			bm = null;
		}
		return bm;
	}
	
	/**
	 * Upper-case, to match the upper-cased extension in getPathForEnd; a new list each call.
	 */
	public static LinkedList<String> getExtens()
	{
		LinkedList<String> extens = new LinkedList<String>();
		extens.add("JPEG");
		extens.add("JPG");
		return extens;

	}

	
	private SelectPhotoInfo info;
	
	/**
	 * Returns the shared info field: a null or empty path gives back the previous record, or null
	 * before any.
	 */
	public SelectPhotoInfo getSelectPhotoInfo(String path,int position){
		
		if(!"".equals(path) && path != null){
			info = new SelectPhotoInfo();
			Bitmap photo = getDrawable(path);
			info.path = path;
			info.bitmapCache = new SoftReference<Bitmap>(photo);
			info.position = position;
		}
		return info;
	}
	
	
	/**
	 * Entries stay in the list with their cache and path dropped; System.gc is only a request.
	 */
	public void destroyImage(List<SelectPhotoInfo> list){
		int size = list.size();
		if(size > 0){
			for(SelectPhotoInfo info : list){
				info.bitmapCache = null;
				info.path = null;
			}
			System.gc();/**请求系统进行垃圾回收*/
		}
	}
	
	/**
	 * Clears every non-null list passed; PhotoSelectActivity calls it after recycling the bitmaps.
	 */
	public void destroyList(List ... list){
		int size = list.length;
		if(size > 0){	
			for(List infoList : list){
				if(infoList != null){
					infoList.clear();
				}
			}
			System.gc();/**请求系统进行垃圾回收*/
		}
	}

	/**
	 * 选中的图片的属性
	 */
	public static class SelectPhotoInfo
	{
		/**
		 *  位置
		 */
		public int position;
		/**
		 *  路径
		 */
		public String path;
		
		/**
		 * @param 位图
		 */
		public SoftReference<Bitmap> bitmapCache;
		
		/**
		 * Decodes from path on every call rather than reading the cache, then replaces the cache
		 * with that result.
		 */
		public Bitmap getBitmapCache(){
			Bitmap bmp = getDrawable(path);
			this.bitmapCache = new SoftReference<Bitmap>(bmp);
			return bmp;
		}
	}
}
