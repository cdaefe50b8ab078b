/*
 * Shows a bitmap on a SurfaceView, lets the user pan with one finger and pinch to zoom, and saves
 * the part under a crop rectangle as a JPEG. setBitmap fits and centres the image through the
 * shared matrix. Touch handling and ScaleListener then post translations and scales on that same
 * matrix, clamped so the image edges cannot move inside the rectangle given to setLocation. A
 * render thread started in surfaceCreated redraws about every 100 ms, and each pan also redraws at
 * once. setLocation must come before any pan, zoom or save, since all three index location.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cn.telnolio.telnolio.util.common.CONFIG;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImgZoomAndCutView extends SurfaceView implements SurfaceHolder.Callback, Runnable, View.OnTouchListener {

	Context context;
	private SurfaceHolder holder;
	private Bitmap bitmap = null;
	/**
	 * Both are volatile because the surface callbacks write them on the UI thread while the render
	 * thread reads them in its loop.
	 */
	private volatile boolean running = true;
	private volatile Thread renderThread;

	public interface OnPictureSavedListener {
		void onPictureSaved(File f);
	}
	// This matrix is used to scale points of the image
	Matrix matrix = new Matrix();

	// The 3 states (events) which the user is trying to perform
	static final int NONE = 0;
	static final int PAN = 1;
	static final int ZOOM = 2;
	/**
	 * ACTION_DOWN sets PAN, onScaleBegin sets ZOOM, and an up event sets NONE; ACTION_MOVE
	 * translates the image only in PAN.
	 */
	int mode = NONE;
	/**
	 * CLICK is a pixel threshold, not a mode. A touch whose up point lies less than 3 px from its
	 * down point on both axes counts as a click.
	 */
	static final int CLICK = 3;

	// these PointF objects are used to record the point(s) the user is touching
	PointF last = new PointF();
	PointF start = new PointF();
	/**
	 * saveScale is kept within minScale and maxScale, relative to the fitted size, which is 1.
	 */
	float minScale = 1f;
	float maxScale = 3f;
	/**
	 * m receives the 9 matrix values so the current translation can be read back.
	 */
	float[] m;

	ScaleGestureDetector mScaleDetector;

	public ImgZoomAndCutView(Context context) {
		super(context);
		init();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	public ImgZoomAndCutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	public ImgZoomAndCutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	public void init() {
		m = new float[9];
		holder = getHolder();
		holder.addCallback(this);
		setOnTouchListener(this);
	}

	private float width, height;
	/**
	 * These are the margins between the crop rectangle and the view's edges, used as the limits
	 * for clamping.
	 */
	float leftLength, rightLength, topLength, bottomLength;
	/**
	 * location holds the crop rectangle as [left, right, top, bottom], so its width is location[1]
	 * - location[0].
	 */
	private int[] location;
	/**
	 * origWidth and origHeight are the fitted image size at scale 1. right and bottom are how far
	 * the zoomed image reaches past the view width and height, and are negative while it is
	 * smaller.
	 */
	private float origWidth, origHeight, right, bottom;
	private float saveScale = 1f;

	/**
	 * 计算底图缩放位置与窗口边框的距离
	 * 
	 * @param location
	 */
	public void setLocation(int[] location) {
		this.location = location;
		//计算底边图缩放后位置与窗口边框的距离
		leftLength = location[0] - getLeft();
		rightLength = getRight() - location[1];
		topLength = location[2] - getTop();
		bottomLength = getBottom() - location[3];
	}

	private float bmWidth, bmHeight;
	private float redundantYSpace;
	private float redundantXSpace;

	/**
	 * Call this only after onMeasure: fitScreen divides the measured width and height, and before
	 * measuring they are 0, which gives a scale of 0. A null bitmap throws at getWidth.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;

		// Fit to screen.
		this.bmWidth = bitmap.getWidth();
		this.bmHeight = bitmap.getHeight();
		fitScreen();
	}

	public void doDraw() {
		// lockCanvas may return null while the surface is not ready. draw then throws, but catches
		// its own exception, and the null check skips the unlock.
		Canvas canvas = holder.lockCanvas();
		draw(canvas);
		if (canvas != null) {
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		try {
			canvas.drawColor(Color.BLACK);
			if(bitmap!=null){
			    canvas.drawBitmap(bitmap, this.matrix, null);
			}
		} catch (Exception e) {
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each surfaceCreated starts a new render thread; a thread runs only while it is the
		// current renderThread and running is set, so surfaceDestroyed ends it.
		running = true;
		renderThread = new Thread(this);
		renderThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		running = false;
		// Clearing renderThread ends the old loop even if a new surfaceCreated sets running back
		// to true before that loop checks it.
		renderThread = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void run() {
		// Paces the frames: a draw that takes 30 ms is followed by a 70 ms sleep, so each cycle
		// lasts about 100 ms. A draw longer than 100 ms is followed by no sleep.
		int SLEEP_TIME = 100;
		while (running && renderThread == Thread.currentThread()) 
		{
			long start = System.currentTimeMillis(); // 绘图开始时间点

			doDraw();

			long end = System.currentTimeMillis(); // 绘图结束时间点
			// 控制虚拟周期主要代码
			if (end - start < SLEEP_TIME) 
			{
				try 
				{
					Thread.sleep(SLEEP_TIME - (end - start));
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The scale detector sees every event first, so onScaleBegin can switch mode to ZOOM
		// before the switch below; a pinch therefore stops the pan.
		mScaleDetector.onTouchEvent(event); // scaleGestureDetector

		// The translation is where the image's top-left corner currently sits in the view.
		matrix.getValues(m);
		float x = m[Matrix.MTRANS_X];
		float y = m[Matrix.MTRANS_Y];
		PointF curr = new PointF(event.getX(), event.getY());

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			start.set(last);
			mode = PAN;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == PAN) {
				float deltaX = curr.x - last.x;
				float deltaY = curr.y - last.y;
				//底图缩放后图片的宽和高
				float scaleWidth = Math.round(origWidth * saveScale);
				float scaleHeight = Math.round(origHeight * saveScale);
				// If the zoomed image is narrower than the crop rectangle, horizontal moves are
				// dropped and only vertical ones are clamped. If it is shorter, the reverse
				// applies. Otherwise both axes are clamped. Example: with topLength 40, y 30 and
				// deltaY 25, y + deltaY is 55, so deltaY becomes 10 and the image top stops at 40.
				if (scaleWidth < location[1] - location[0]) {
					deltaX = 0; //控制不能左右移动
					//此时设置上下移动时，判断是否移出了底边图区域
					if (y + deltaY > topLength){
						deltaY = topLength - y;
					}else if (y + deltaY < -bottom - bottomLength){
						// At y = -bottom - bottomLength, the image's bottom edge lies exactly on
						// the crop rectangle's bottom edge, so the delta is cut to reach that
						// point and no further.
						deltaY = -(bottom + y + bottomLength);
					}
				} else if (scaleHeight < location[3] - location[2]) {
					deltaY = 0; //控制不能上下移动
					//当左右移动时，判断是否移出了底边图区域
					if (x + deltaX > leftLength)
						deltaX = leftLength - x;
					else if (x + deltaX < -right - rightLength)
						deltaX = -(right + x + rightLength);
				} else {
					//当左右移动时，判断是否移出了底边图区域
					if (x + deltaX > leftLength){
						deltaX = leftLength - x;
					}else if (x + deltaX < -right - rightLength){
						deltaX = -(right + x + rightLength);
					}
					//此时设置上下移动时，判断是否移出了底边图区域
					if (y + deltaY > topLength)
						deltaY = topLength - y;
					else if (y + deltaY < -bottom - bottomLength)
						deltaY = -(bottom + y + bottomLength);
				}
				// The clamped delta is applied and drawn at once rather than waiting for the
				// render thread's next frame.
				matrix.postTranslate(deltaX, deltaY);
				doDraw();
				last.set(curr.x, curr.y);
			}
			break;

		case MotionEvent.ACTION_UP:
			mode = NONE;
			int xDiff = (int) Math.abs(curr.x - start.x);
			int yDiff = (int) Math.abs(curr.y - start.y);
			if (xDiff < CLICK && yDiff < CLICK)
				performClick();
			break;

		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		}

		return true;
	}

	public void saveScreenshot(OnPictureSavedListener listener) {
		// 保存
		File f = new File(CONFIG.SD_CARD + "/" + "TelnoLio" + "/", "movescalephoto_account.jpg");
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}
		try {
			// Renders the current matrix onto an offscreen bitmap the size of the view, then cuts
			// out the crop rectangle. If the rectangle lies outside that bitmap, createBitmap
			// throws IllegalArgumentException; the last catch logs it and the listener is not
			// called.
			Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			draw(canvas);
			int width = location[1] - location[0];
			int height = location[3] - location[2];
			Bitmap bmp = Bitmap.createBitmap(bitmap, location[0], location[2], width, height);
			// The full-size bitmap is recycled before compressing, to free its memory while the
			// JPEG is written.
			if (bitmap != null && !bitmap.isRecycled()) {
		        bitmap.recycle();
		    }
			FileOutputStream fos = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			if (bmp != null && !bmp.isRecycled()) {
		        bmp.recycle();
		    }
			// The listener is reached only after the file has been written and closed without
			// error.
			listener.onPictureSaved(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
		    System.gc();
        }catch (Exception e) {
        	System.gc();
            e.printStackTrace();
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// These sizes feed fitScreen and the zoom limits in ScaleListener.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
	}

	/**
	 * 设置底图居中
	 */
	private void fitScreen() {
		// Example: a 1080×1920 view and a 2000×1000 bitmap give scaleX 0.54 and scaleY 1.92, so
		// the scale is 0.54. The image becomes 1080×540, and redundantYSpace is (1920 − 540) / 2 =
		// 690, which centres it vertically.
		float scaleX = width / bmWidth;
		float scaleY = height / bmHeight;
		float scale = Math.min(scaleX, scaleY);
		matrix.setScale(scale, scale);
		// Resetting to 1 makes the fitted size the baseline for the zoom limits.
		this.saveScale = 1f;
		// Center the image
		redundantYSpace = height - (scale * bmHeight);
		redundantXSpace = width - (scale * bmWidth);
		redundantYSpace /= 2;
		redundantXSpace /= 2;
		matrix.postTranslate(redundantXSpace, redundantYSpace);
		origWidth = width - 2 * redundantXSpace;
		origHeight = height - 2 * redundantYSpace;
		//计算缩放出的图区域移动的最大距离
		right = width * saveScale - width - (2 * redundantXSpace * saveScale);
		bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mode = ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Each step is limited to between 0.85 and 1.15. Example: saveScale 2.8 times 1.15
			// gives 3.22, which exceeds 3, so saveScale becomes 3 and the factor becomes 3 / 2.8 ≈
			// 1.071, leaving the matrix at exactly the maximum.
			float mScaleFactor = (float) Math.min(Math.max(.85f, detector.getScaleFactor()), 1.15);
			float origScale = saveScale;
			saveScale *= mScaleFactor;
			if (saveScale > maxScale) {
				saveScale = maxScale;
				mScaleFactor = maxScale / origScale;
			} else if (saveScale < minScale) {
				saveScale = minScale;
				mScaleFactor = minScale / origScale;
			}
			//重置缩放后x轴和y轴的最大移动距离
			right = width * saveScale - width - (2 * redundantXSpace * saveScale);
			bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
			//判断缩放后图片宽度是否不大于底边图区域宽度 || 判断缩放后图片高度是否不大于底边图区域高度
			if (origWidth * saveScale <= location[1] - location[0] || origHeight * saveScale <= location[3] - location[2]) {
				matrix.postScale(mScaleFactor, mScaleFactor, width / 2, height / 2);
				if (mScaleFactor < 1) {
					matrix.getValues(m);
					float x = m[Matrix.MTRANS_X];
					float y = m[Matrix.MTRANS_Y];
					if (mScaleFactor < 1) {
						// When shrinking here, only one axis is clamped again: vertical if the
						// image is narrower than the crop rectangle, horizontal otherwise.
						if (Math.round(origWidth * saveScale) < location[1] - location[0]) {
							if (y < -bottom - bottomLength) {
								matrix.postTranslate(0, -(bottom + y + bottomLength));
							} else if (y > topLength) {
								matrix.postTranslate(0, topLength - y);
							}
						} else {
							if (x < -right - rightLength) {
								matrix.postTranslate(-(right + x + rightLength), 0);
							} else if (x > leftLength) {
								matrix.postTranslate(leftLength - x, 0);
							}
						}
					}
				}
			} else {
				matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
				matrix.getValues(m);
				float x = m[Matrix.MTRANS_X];
				float y = m[Matrix.MTRANS_Y];
				// Only zooming out can pull an edge inside the crop rectangle, so only then are
				// both axes clamped back.
				if (mScaleFactor < 1) {
					if (x < -right - rightLength) {
						matrix.postTranslate(-(right + x + rightLength), 0);
					} else if (x > leftLength) {
						matrix.postTranslate(leftLength - x, 0);
					}
					if (y < -bottom - bottomLength) {
						matrix.postTranslate(0, -(bottom + y + bottomLength));
					} else if (y > topLength) {
						matrix.postTranslate(0, topLength - y);
					}
				}
			}
			return true;
		}
	}

}
