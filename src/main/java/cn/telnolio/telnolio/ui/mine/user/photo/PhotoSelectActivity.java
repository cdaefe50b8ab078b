/*
 * Lists the folders on mounted storage that directly hold JPEG or JPG files, each with a thumbnail
 * of its first image and its image count, and opens PhotoChoiceActivity with the chosen folder's
 * paths. onCreate hides the list behind a mask and starts MyThread. MyThread takes roots from
 * getStoragePath and walks them with getFiles, posting one UPDATELIST message per non-empty folder
 * and a final GETDATAEND to the handler. The handler appends to infoList on the main thread and
 * reveals the list. CommonReceiver finishes the screen on a close broadcast and restarts the scan
 * on a delete broadcast; onDestroy recycles thumbnails, clears the list and interrupts the scan.
 */
package cn.telnolio.telnolio.ui.mine.user.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.others.ExternalStorageChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * @see 这是一个用于【相册】的类
 */
public class PhotoSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener
{	
	/**
	 * @param 传给选图界面的模式
	 */
	private String PHOTO_MODE = "";
	/**
	 * @param 界面调用按钮动作
	 */
	private String ACTION = "";
	/**
	 * @param id 用于区分调用此界面的来源
	 */
	private String ID = "";
	
	/**
	 * Folder entries in the order their messages arrived; the adapter and onItemClick index it by
	 * list position, and only the handler adds to it.
	 */
	private List<ImageFolderInfo> infoList = new ArrayList<ImageFolderInfo>();
	
	/**
	 * @param 用于传递消息的标记：文件夹中没有图片
	 */
	public static final int NULLLIST = 0;
	/**
	 * @param 用于传递消息的标记：更新数据列表
	 */
	public static final int UPDATELIST = 1;;
	/**
	 * @param 用于传递消息的标记：获取数据结束
	 */
	public static final int GETDATAEND = 2;
	/**
	 * @param 标题栏
	 */
	private CommonTitleBar mTitlebar;
	/**
	 * @param tv_title_bar 标题
	 */
	private TextView tv_title_bar;
	/**
	 * @param folderList  相册列表
	 */
	private ListView folderList;
	/**
	 * @param mAdapter 适配器 
	 */
	private BaseAdapter mAdapter;
	/**
	 * @param masklayout  布局
	 */
	private LinearLayout masklayout;
	
	/**
	 * Current scan thread; replaced on every delete broadcast and set to null once interrupted.
	 */
	private MyThread thread;
	
	private ThumbnailUtil thumbnail;
	
	private CommonReceiver mCommonReceiver;

	/**
	 * Copies the checker's paths, then keeps, in the same order, only those whose FsInfo is
	 * non-null and mounted; for two paths with the second unmounted, only the first is returned.
	 */
	private List<String> getStoragePath()
	{
		List<String> storagePath = new ArrayList<String>();
		ExternalStorageChecker esc = new ExternalStorageChecker(false);
		String pList[] = esc.getStoragePaths();
		ArrayList<String> paths = new ArrayList<String>();
		int t;
		for(t = 0; t < pList.length; t++)
		{
			paths.add(pList[t]);
		}
		for(t= 0; t < paths.size(); t++) 
		{
			String path = paths.get(t);
			ExternalStorageChecker.FsInfo fsi = esc.getExStorageInfo(path);
			if(fsi == null)
				continue;
			if (!fsi.isMounted) 
				continue;
			storagePath.add(path);
		}
		return storagePath;
	}

	/**
	 * List stays invisible and the mask visible until the scan thread posts GETDATAEND.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_select_layout);
		
		// Unregistered in onDestroy; registering before the scan starts lets a delete broadcast
		// restart even the first scan.
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();
		
		/**
		 * @see getIntent() 相册分类
		 */
		PHOTO_MODE = getIntent().getStringExtra("PHOTO_MODE");
		// Read without defaults; getFiles and the handler call ACTION.equals, so callers are
		// expected to pass ACTION.
		ACTION = getIntent().getStringExtra("ACTION");
		ID = getIntent().getStringExtra("ID");
		
		/**
		 * @param tv_title_bar 标题
		 */
		mTitlebar = (CommonTitleBar) findViewById(R.id.photo_select_titlebar);
		tv_title_bar = mTitlebar.getTitlebar();
		tv_title_bar.setText(getString(R.string.txt_menu_gallery_btn));
		
		/**
		 * @see findViewById() 获取相片控件
		 */
		folderList = ((ListView)findViewById(R.id.photo_search_list_view));
		folderList.setOnItemClickListener(this);
		folderList.setVisibility(View.INVISIBLE);
		mAdapter = new MyListAdapter();
		folderList.setAdapter(mAdapter);
		
		masklayout = (LinearLayout)findViewById(R.id.masklayout);
		masklayout.setVisibility(View.VISIBLE);
		
		thumbnail = ThumbnailUtil.getInstance();
		infoList = new ArrayList<ImageFolderInfo>();
		
		// Started only after mAdapter, folderList and masklayout are set, because the handler
		// touches them when the thread's messages arrive.
		thread = new MyThread();
		thread.start();
		
		initListener();
	}
	
	private void initListener(){
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
	
	/**
	 * @see 递归扫描目录，把含图片的文件夹发给handler
	 */
	private void getFiles(String path)
	{
		// One entry per directory, counting only its direct image files; subdirectories are
		// recursed inside the loop and post their own entries first, so for root/A/a.jpg and
		// root/b.jpg, A is posted before root.
		ImageFolderInfo folderInfo = new ImageFolderInfo();
		File file = new File(path);
		
		// A hidden directory or an interrupted thread skips the walk, leaving pathList empty so
		// the NULLLIST branch runs.
		if (!file.isHidden() && !Thread.currentThread().isInterrupted())
		{
			if(ACTION.equals("LOCAL_LIB"))
			{
				folderInfo.folderName = file.getName();
				File[] files = file.listFiles();
				// listFiles gives null for unreadable paths, which then add nothing.
				if (files != null && files.length > 0)
				{
					for (File f:files)
					{
			    		if (f.isDirectory()) getFiles(f.getPath()); 
			    		else 
			    		{
			    			String fPath = getPathForEnd(f);
			    			if (fPath != null) folderInfo.pathList.add(fPath);
			    		}	
					}
			    }
			}
			else
			{
				// Outside LOCAL_LIB mode a directory with this fixed name is skipped along with
				// its whole subtree.
				if(!file.getName().equals("TelnoLio") && !file.getName().equals("TelnoLio"))
				{
					folderInfo.folderName = file.getName();
					File[] files = file.listFiles();
					if (files != null && files.length > 0)
					{
						for (File f:files)
						{
				    		if (f.isDirectory()) getFiles(f.getPath()); 
				    		else 
				    		{
				    			String fPath = getPathForEnd(f);
				    			if (fPath != null) folderInfo.pathList.add(fPath);
				    		}	
						}
				    }
				}					
			}
		}
		
		if (folderInfo.pathList.size() > 0)
		{
			// The thumbnail is decoded here on the scan thread, from the first image in listing
			// order.
			folderInfo.photoNum = folderInfo.pathList.size();
			String imagePath = folderInfo.pathList.get(0);
			folderInfo.photo = ThumbnailUtil.getDrawable(imagePath);
			Message msg = new Message();
			msg.what = UPDATELIST;
			msg.obj = folderInfo;
			// Same lock as the receiver's interrupt-and-purge, so a stopped scan cannot queue a
			// folder after the queue was emptied.
			synchronized (handler)
			{
				if (!Thread.currentThread().isInterrupted())
					handler.sendMessage(msg);
			}
		}
		else
		{
			// Sent without the lock or interrupt check; the handler ignores this message.
			Message msg = new Message();
			msg.what = NULLLIST ;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Takes everything after the first dot, upper-cases it and looks it up in getExtens:
	 * "IMG_1.jpg" gives "JPG" and is kept, "a.b.jpg" gives "B.JPG" and is not, and a name with no
	 * dot returns null.
	 */
	private String getPathForEnd(File f)
	{
		String fName;
		String fPath = null;
		String end;
		int suffix;
		
		fName = f.getName();
		if (!fName.contains("."))
		{
			return fPath;
		}
		suffix = fName.indexOf(".");
		if(suffix>-1)
		{
			end = fName.substring(suffix + 1, fName.length());
			end= end.toUpperCase();
			LinkedList<String> extensList = ThumbnailUtil.getExtens();
			if(extensList.contains(end))
			{
				fPath = f.getPath();
			}
		}
		return fPath;
	}

	/**
	 * The row position indexes infoList directly, so the list and the adapter must hold the same
	 * entries; request code 1.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent = new Intent(PhotoSelectActivity.this,PhotoChoiceActivity.class);
		//传递调用方的ID
		intent.putExtra("ID", ID);
		//传递图片选择模式
		intent.putExtra("PHOTO_MODE", PHOTO_MODE);
		//ACTION 用来传递相册点击哪个按钮的ACTION
		intent.putExtra("ACTION", ACTION);
		//传递的是相册图片路径的List
		intent.putStringArrayListExtra("selectImagePath", infoList.get(position).pathList);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * The receiver goes first so no broadcast restarts a scan mid-teardown; bitmaps are recycled
	 * before the list is cleared, then the thread is interrupted so it stops posting.
	 */
	@Override
	protected void onDestroy()
	{
		mCommonReceiver.unRegister();
		destroyImage(infoList);
		thumbnail.destroyList(infoList);
		if(thread != null){
			thread.interrupt();
			thread = null;
		}
		super.onDestroy();
	}
	
	private void destroyImage(List<ImageFolderInfo> list){
		for(ImageFolderInfo info : list){
			if(info.photo != null){
				info.photo.recycle();
			}
			if(info.pathList.size() > 0){
				info.pathList.clear();
			}
		}
	}

	/**
	 * Reads the infoList field on each call, so it follows the list the receiver swaps in.
	 */
	class MyListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return infoList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return infoList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Rows are reused: a recycled view keeps its ViewHolder in the tag, and the lookups
			// run only on first inflate.
			if (convertView == null)
			{
				holder = new ViewHolder();
				
				convertView = getLayoutInflater().inflate(R.layout.photo_select_list_item, null);
				
				holder.thumb = (ImageView)convertView.findViewById(R.id.photo_search_item_thumbnail);
				holder.title = (TextView)convertView.findViewById(R.id.photo_search_item_folder_name);
				holder.num = (TextView)convertView.findViewById(R.id.photo_search_item_fold_number);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			ImageFolderInfo info = infoList.get(position);
			
			// photo can be null when decoding ran out of memory.
			holder.thumb.setImageBitmap(info.photo);
			holder.title.setText(info.folderName);
			// Shows the count in parentheses, e.g. "(12)".
			holder.num.setText("(" + info.photoNum + ")");
	
			return convertView;
		}
	}

	private final class ViewHolder
	{
		public ImageView thumb;
		public TextView title;
		public TextView num;
	}

	static class ImageFolderInfo
	{
		Bitmap photo;
		String folderName;
		int photoNum;
		ArrayList<String> pathList = new ArrayList<String>();
	}

	/**
	 * Runs every mounted storage root through getFiles, then posts GETDATAEND, even when nothing
	 * was found. Once interrupted it walks no further and posts no folder or end message; the
	 * check and the post share the handler's lock with the interrupt.
	 */
	class MyThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			List<String> storagePathList = getStoragePath();
			for(int i = 0; i < storagePathList.size(); i++)
			{
				getFiles(storagePathList.get(i));
			}
			Message msg = new Message();
			msg.what = GETDATAEND;
			synchronized (handler)
			{
				if (!isInterrupted())
					handler.sendMessage(msg);
			}
		}
	}

	/**
	 * @see 接收扫描线程发来的消息
	 */
	Handler handler = new Handler(){

		public void handleMessage(android.os.Message msg) 
		{
			switch (msg.what)
			{
				// Ignored: empty folders produce no row.
				case NULLLIST:
					break;
					
				case UPDATELIST:
					infoList.add((ImageFolderInfo)msg.obj);
					mAdapter.notifyDataSetChanged();
					break;
					
				case GETDATAEND:
					{
							if (infoList != null && infoList.size() > 0 )
							{
								// Folders arrive children before parents, so reversing puts
								// parents first: [A, root] becomes [root, A].
								if(ACTION.equals("LOCAL_LIB"))
								{
									Collections.reverse(infoList);
								}
								mAdapter.notifyDataSetChanged();
							}
							// Revealed even when nothing was found.
							folderList.setVisibility(View.VISIBLE);
							masklayout.setVisibility(View.GONE);
					}
					break;
			}
		};
	};
	
	private class CommonReceiver extends BroadcastReceiver
	{
		
		/**
		 * Listens for two app-specific actions; each registration must be matched by unRegister.
		 */
		public void register()
		{
			IntentFilter filter=new IntentFilter(); 
			filter.addAction("cn.telnolio.telnolio.action.CLOSE_SYS_PHOTO_GALLER_ACTION");
			filter.addAction("cn.telnolio.telnolio.action.DELETE_PHOTO_ACTION");
			registerReceiver(this, filter);
			
		}
	
		public void unRegister()
		{
			unregisterReceiver(this);
		}
	
		@Override
		public void onReceive(Context context, Intent intent)
		{			
			if(intent.getAction().equals("cn.telnolio.telnolio.action.CLOSE_SYS_PHOTO_GALLER_ACTION"))
			{
				finish();
			}	
			if(intent.getAction().equals("cn.telnolio.telnolio.action.DELETE_PHOTO_ACTION"))
			{
				// Starts over: the old scan is stopped and what it already posted is dropped, the
				// list is emptied, the scan is restarted from the roots, and a fresh adapter is set,
				// so the old results are not shown again.
				infoList.clear();
				infoList = new ArrayList<ImageFolderInfo>();
				if(thread != null){
					// Interrupt and purge happen under the handler lock, so the old thread either
					// posted before the purge (and is removed) or sees the interrupt and posts
					// nothing.
					synchronized (handler){
						thread.interrupt();
						handler.removeCallbacksAndMessages(null);
					}
					thread = null;
				}
				thread = new MyThread();
				thread.start();	
				
				// A new adapter bound to the new list replaces the one still tied to the old list.
				mAdapter = new MyListAdapter();
				folderList.setAdapter(mAdapter);
			}
		}
	}
}
