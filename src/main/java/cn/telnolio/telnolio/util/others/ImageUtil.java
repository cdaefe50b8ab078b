package cn.telnolio.telnolio.util.others;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

	/** Decodes the file with the given options; null if it can't be read or memory runs out. */
	public static Bitmap readBitmap(String path, BitmapFactory.Options options) {
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** Options that decode the image with its longer side at most 1024 px (for showing and cropping). */
	public static BitmapFactory.Options getBitmapSizeOption(String path) {
		return getOptions(path, 1024);
	}

	/** Options that decode the image with its longer side at most 240 px (for the head photo). */
	public static BitmapFactory.Options getBitmapSizeOptionS(String path) {
		return getOptions(path, 240);
	}

	private static BitmapFactory.Options getOptions(String path, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int side = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		while (side / sample > maxSide)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return options;
	}

	/** The bitmap as JPEG, Base64-encoded; "" for no bitmap. */
	public static String getBitmapStrBase64(Bitmap bitmap) {
		if (bitmap == null)
			return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	/** The rotation (0, 90, 180, 270) that the photo's EXIF orientation asks for. */
	public static int readPictureDegree(String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/** The bitmap turned by angle degrees; the same bitmap when there is nothing to turn. */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		if (bitmap == null || angle == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
