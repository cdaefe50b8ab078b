/*
 * Draws the image through a bitmap shader that is scaled until the bitmap covers the circle's
 * diameter on both axes, then centred on the view. The bitmap is kept between draws and rebuilt
 * only when getDrawable returns a different object.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.telnolio.telnolio.R;

/**
 * ImageView that draws its image centre-cropped into a circle, ringed by a border of border_width
 * in border_color (no border by default).
 */
public class CircleImageView extends ImageView {
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();
	private final int mBorderWidth;
	// 非位图的drawable先画到位图上，按drawable缓存
	private Drawable mBitmapSource;
	private Bitmap mBitmap;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int w = getWidth(), h = getHeight();
		if (drawable == null || w == 0 || h == 0) {
			return;
		}
		if (drawable != mBitmapSource) {
			mBitmapSource = drawable;
			if (drawable instanceof BitmapDrawable) {
				mBitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				// A drawable with no intrinsic size, such as a plain colour, is rendered at the
				// view's current size.
				int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : w;
				int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : h;
				mBitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(mBitmap);
				drawable.setBounds(0, 0, bw, bh);
				drawable.draw(c);
			}
		}
		// Example: a 200x100 view with a 4px border gives centre (100, 50) and radius 46.
		float cx = w / 2f, cy = h / 2f, radius = Math.min(w, h) / 2f - mBorderWidth;
		// Taking the larger ratio crops instead of letterboxing: a 300x150 bitmap gets max(92/300,
		// 92/150) ≈ 0.613 and becomes about 184x92, and the translate moves it to (8, 4) so its
		// middle sits on the centre.
		float scale = Math.max(2 * radius / mBitmap.getWidth(), 2 * radius / mBitmap.getHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(cx - mBitmap.getWidth() * scale / 2, cy - mBitmap.getHeight() * scale / 2);
		BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		mBitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, mBitmapPaint);
		if (mBorderWidth > 0) {
			// A stroke is centred on its path, so radius + width/2 puts the border just outside
			// the image, reaching the shorter side's edge (46 + 4 = 50 above).
			canvas.drawCircle(cx, cy, radius + mBorderWidth / 2f, mBorderPaint);
		}
	}
}
