/*
 * Shows the image paths passed in the "selectImagePath" extra as a grid of thumbnails and opens
 * the crop screen for the tapped one. On creation, LoadImageTask walks the path list off the UI
 * thread, storing one SelectPhotoInfo per index in infoMap and refreshing the adapter after each,
 * so the grid grows as entries arrive because getCount returns the map size. MyGridAdapter shows a
 * cached bitmap when its cache reference still holds one, and otherwise shows a placeholder and
 * spinner while AsyncLoadImage fetches it. A registered receiver finishes the screen on either of
 * two broadcast actions, and onDestroy unregisters it and cancels the load.
 */
package cn.telnolio.telnolio.ui.mine.user.photo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.UI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 选择本地图库页
 */

public class PhotoChoiceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private GridView photoGrid;
	private ArrayList<String> pathList;
	private MyGridAdapter mAdapter;
	private LoadImageTask mTask;
	private ThumbnailUtil thumbnail;
	private float systemDensity;
	private ThumbnailUtil.SelectPhotoInfo pInfo;
	/**
	 * Keyed by index in pathList, so key i always describes pathList.get(i); written from worker
	 * threads and read by the adapter on the UI thread.
	 */
	private Map<Integer,ThumbnailUtil.SelectPhotoInfo> infoMap;
	private TextView tv_title_bar;
	private CommonTitleBar mTitlebar;
	private ProgressDialog mDialog;
	private String PHOTO_MODE = "";
	private String ACTION= "";
	private String ID ="";
	private LinearLayout masklayout;
	private CommonReceiver mCommonReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_choice_layout);
		initView();
	}

	@SuppressLint("UseSparseArrays")
	private void initView() {
		// 获取屏幕密度，用于计算列宽
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		systemDensity = displaymetrics.density;
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();
		PHOTO_MODE = getIntent().getStringExtra("PHOTO_MODE");
		ACTION = getIntent().getStringExtra("ACTION");
		ID = getIntent().getStringExtra("ID");
		// Synchronized because LoadImageTask and AsyncLoadImage write it on worker threads while
		// getCount and getView read it on the UI thread.
		infoMap = Collections.synchronizedMap(new HashMap<Integer, ThumbnailUtil.SelectPhotoInfo>());
		thumbnail = ThumbnailUtil.getInstance();
		mTask = new LoadImageTask();
		// 取得目标路径图片总数
		pathList = getIntent().getStringArrayListExtra("selectImagePath");
		mAdapter = new MyGridAdapter();
		photoGrid = (GridView) findViewById(R.id.photo_choice_grid_view);
		// 重新设置gridview的item的宽度
		photoGrid.setColumnWidth((int) (105.0f * systemDensity + 0.5f));
		photoGrid.setAdapter(mAdapter);
		photoGrid.setOnItemClickListener(this);

		// titlebar
		mTitlebar = (CommonTitleBar) this.findViewById(R.id.photo_choice_titlebar);
		tv_title_bar = mTitlebar.getTitlebar();
		tv_title_bar.setText(getString(R.string.txt_menu_gallery_btn));
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		// Without the extra, the task never runs, infoMap stays empty and the grid shows no cells.
		if (pathList != null) {
			mTask.execute();
		}
		initListener();

	}

	private void initListener() {

		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PhotoChoiceActivity.this.finish();
			}
		});

	}

	@Override
	public void onClick(View view) {
	}

	@Override
	protected void onDestroy() {
		mCommonReceiver.unRegister();
		if (mTask != null) {
			// cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips
			// onPostExecute, so the mask is not hidden afterwards.
			mTask.cancel(true);
		}
		super.onDestroy();
	}

	class LoadImageTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			masklayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Entries are added in index order, so after k passes the map holds keys 0 to k-1 and
			// every position the grid asks for exists.
			for (int i = 0; i < pathList.size(); i++) {

				ThumbnailUtil.SelectPhotoInfo info = thumbnail.getSelectPhotoInfo(pathList.get(i), i);
				infoMap.put(i, info);
				// notifyDataSetChanged must run on the UI thread, so it is posted once per path
				// and the grid gains one cell each time.
				runOnUiThread(new Runnable() {
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			masklayout.setVisibility(View.GONE);
		}
	}

	class MyGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return infoMap.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// pInfo is a shared field overwritten on every call; only its value within this call
			// matters.
			pInfo = infoMap.get(position);
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = getLayoutInflater().inflate(R.layout.photo_grid_view_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.photo_grid_view_photo);
				holder.progress=(ProgressBar)convertView.findViewById(R.id.progress);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The tag binds this recycled ImageView to the info it should now show; AsyncLoadImage
			// compares against it before drawing.
			holder.image.setTag(pInfo);
			if ((pInfo.bitmapCache != null) && (pInfo.bitmapCache.get() != null)) {
				holder.progress.setVisibility(ProgressBar.INVISIBLE);
				holder.image.setImageBitmap(pInfo.bitmapCache.get());
			} else {
				// 不然重新开辟异步线程加载
				holder.image.setImageResource(R.drawable.cash);
				holder.progress.setVisibility(ProgressBar.VISIBLE);
				try {
					// A new task starts on every bind with an empty cache, so scrolling back to
					// such a cell starts another load.
					new AsyncLoadImage().execute(holder.image, pInfo,holder.progress);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Sets the thumbnail to 96 by 96 units, scaled by dmw and dmh through the UI helper,
			// on each bind.
			holder.image.setLayoutParams(UI.getLinearLayoutPararmWH(dmw, dmh, 96, 96));

			return convertView;
		}
	}

	public final class Holder {
		ImageView image;
		ProgressBar progress;
	}

	/**
	 * Params must be, in order, the ImageView, the SelectPhotoInfo and the ProgressBar. The bitmap
	 * is fetched on the worker thread and handed to onProgressUpdate so that the views change on
	 * the UI thread, and only while the ImageView is still tagged with that info, since the grid
	 * reuses cell views.
	 */
	class AsyncLoadImage extends AsyncTask<Object, Object, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			ImageView image = (ImageView) params[0];
			ThumbnailUtil.SelectPhotoInfo info = (ThumbnailUtil.SelectPhotoInfo) params[1];
			// The bitmap is fetched here on the worker thread, not in onProgressUpdate.
			Bitmap mBitmap=info.getBitmapCache();
			// Puts the info back under its own position, replacing the same key, so the count does
			// not change.
			infoMap.put(info.position, info);

			publishProgress(image,mBitmap,params[2],info);

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... params) {
			ImageView image=(ImageView)params[0];
			// Identity check: if the cell has since been rebound to another position, the stale
			// bitmap is dropped and the spinner is left as is.
			if (image.getTag() != params[3]) {
				return;
			}
			image.setImageBitmap((Bitmap)params[1]);
			((ProgressBar)params[2]).setVisibility(ProgressBar.INVISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Passes on the three extras received unchanged, plus the chosen path; position indexes
		// pathList, matching the infoMap keys.
		Intent intent = new Intent(this, PhotoMoveAndScaleActivity.class);
		intent.putExtra("PHOTO_MODE", PHOTO_MODE);
		intent.putExtra("ACTION", ACTION);
		intent.putExtra("ID", ID);
		intent.putExtra("PATH", pathList.get(position));
		startActivity(intent);
		finish();
	}

	private class CommonReceiver extends BroadcastReceiver {

		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.telnolio.telnolio.action.CLOSE_SYS_PHOTO_GALLER_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.DELETE_PHOTO_ACTION");
			registerReceiver(this, filter);
		}

		public void unRegister() {
			unregisterReceiver(this);
		}

		/**
		 * Any other action is ignored; both listed actions just close this screen.
		 */
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.telnolio.telnolio.action.CLOSE_SYS_PHOTO_GALLER_ACTION")) {
				PhotoChoiceActivity.this.finish();
			}
			if (intent.getAction().equals("cn.telnolio.telnolio.action.DELETE_PHOTO_ACTION")) {
				PhotoChoiceActivity.this.finish();
			}
		}
	}
}
