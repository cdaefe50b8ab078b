/*
 * Fills the single child layout of a horizontal scroll view with one view per adapter item,
 * optionally preceded by an inflated header holding an all-films button. setAdapter and
 * notifyDataSetChanged both rebuild the whole row through setView, which empties the child and
 * asks the adapter for fresh views. Item clicks go to the AdapterView listener with the item
 * index, and header clicks go to the plain click listener. Both listeners are looked up only when
 * a click happens, so they can be set before or after the adapter.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.gift.ZeroChildException;

/**
 * 本类抽象化HorizontalScrollView
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {
	private LayoutInflater mInflater;
	private LinearLayout mAllFilmsLayout;		//全部的影片的布局
	private Context mContext;
	private BaseAdapter mAdapter;
	private boolean mHeaderEnabled;				//是否包含头部	
	private View.OnClickListener mClickListener;//监听器
	private AdapterView.OnItemClickListener mItemClickListener;


	public CustomHorizontalScrollView(Context context) {
		super(context);
		init(context, null);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomHorizontalScrollView);
		// Read once at construction; with no attribute set the header stays off.
		mHeaderEnabled = a.getBoolean(R.styleable.CustomHorizontalScrollView_headerEnabled, false);
		a.recycle();
	}
	
	/**
	 * 通知底层数据修改
	 */
	public void notifyDataSetChanged() {
		setView();
	}

	/**
	 * 设置数据，进行显示内容
	 * 
	 * @param adapter
	 */
	public void setAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		setView();
	}

	/**
	 * 真实设置内容
	 */
	private void setView() {
		try {
			// The exception is thrown and caught in this same method, so a view with no child only
			// logs a stack trace and builds nothing.
			if (getChildCount() == 0) {
				throw new ZeroChildException("CustomHorizontalScrollView must have one child.");
			}
			else if (getChildCount() != 0 && mAdapter != null) {
				ViewGroup parent = (ViewGroup) getChildAt(0);	 //获得HorizontalScrollView的第一个孩子，即父组件	
				parent.removeAllViews();
				// Every item is created with a null convertView, so no view is reused between
				// rebuilds and the adapter's getView must be able to build each one from scratch.
				for (int i = 0; i < mAdapter.getCount(); i++) {
					//获得观察对象并设置相关的事件监听
					View view = mAdapter.getView(i, null, parent);
					// The index captured here is the one later passed to onItemClick as the
					// position.
					view.setOnClickListener(onListItemClick(i));
					parent.addView(view);

					//在末尾添加边距
					if (i == mAdapter.getCount() - 1) {
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				                LinearLayout.LayoutParams.WRAP_CONTENT,
				                LinearLayout.LayoutParams.WRAP_CONTENT);
		                layoutParams.setMargins(0, 0, dip2px(mContext, 10), 0);
		                view.setLayoutParams(layoutParams);
					}
				}
				
				//如果有头部，即加入一个不是最终点击项的头部				
				if (mHeaderEnabled) {
					View head = mInflater.inflate(R.layout.gift_ticket_film_horizontal_header, null);
					
					//设置边距
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		            layoutParams.setMargins(dip2px(mContext, 10), 0, 0, 0);
		            head.setLayoutParams(layoutParams);
					
					mAllFilmsLayout = (LinearLayout) head.findViewById(R.id.layout_all_films);
					mAllFilmsLayout.setOnClickListener(onAllFilmsBtnClick());
					// Added at index 0 after the items, so the header ends up first, with a 10dp
					// left margin.
					parent.addView(head, 0);
				}
			}
		} catch (ZeroChildException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 全部影片按钮点击
	 * @return
	 */
	private OnClickListener onAllFilmsBtnClick() {
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				mClickListener.onClick(v);
			}
		};
		return listener;
	}


	/**
	 * 设置监听
	 * @param index
	 * @return
	 */
	private OnClickListener onListItemClick(final int index) {
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The AdapterView argument is null and the id is the clicked view's id, so a
				// listener should take the item from the position.
				mItemClickListener.onItemClick(null, v, index, v.getId());
			}
		};
		return listener;
	}

	/**
	 * 头部的监听器
	 * @param clickListener
	 */
	public void setAllFilmsOnClickListener(OnClickListener clickListener) {
		// With the header disabled the listener is dropped, since there is no all-films button to
		// attach it to.
		if (mHeaderEnabled) {
			mClickListener = clickListener;
		}
	}

	/**
	 * 列表项的监听器
	 * @param itemClickListener
	 */
	public void setOnItemClickListener(
			AdapterView.OnItemClickListener itemClickListener) {
		mItemClickListener = itemClickListener;
	}
	
	
    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
	public static int dip2px(Context context, float dpValue) {
		// Multiplies by the screen density and adds 0.5 before truncating, which rounds to the
		// nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5 = 5 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
