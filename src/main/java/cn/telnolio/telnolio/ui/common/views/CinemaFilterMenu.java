/*
 * Shows a dropdown popup listing filter strings in a ListView, with a header text view that
 * reloads the list given to the constructor. The constructor inflates the layout, sets up the
 * popup window, passes the list's item clicks to the caller's listener and fills an inner adapter.
 * setRegions swaps the shown strings, and getTag reads one back by position. The adapter keeps its
 * own copy of the strings, so later changes to a caller's list appear only after another
 * updateData call.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.telnolio.telnolio.R;

import java.util.ArrayList;

public class CinemaFilterMenu extends PopupWindow
		implements View.OnClickListener, View.OnKeyListener
{
	private TextView mFilterAreaText;

	private ListView mRightListView;

	/**
	 * Holds the very list passed to the constructor, not a copy; onClick reloads the adapter from
	 * it.
	 */
	private ArrayList<String> mAreaList = new ArrayList<String>();

	private CinemaFilterAdapter mAdapter;

	public CinemaFilterMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Only this constructor builds the views and the adapter.
	 */
	public CinemaFilterMenu(Context context,
	        ArrayList<String> datas, AdapterView.OnItemClickListener itemClickListener)
	{
		mAreaList = datas;
		View popupView = LayoutInflater.from(context).inflate(
		        R.layout.movie_area_filter_popup, null);
		// 设置弹出窗体的宽高
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体的背景，使点击外部可关闭
		this.setBackgroundDrawable(new BitmapDrawable());
		// Clicks that land on the popup's own root view, outside any child that handles clicks,
		// close the menu.
		popupView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}
		});
		this.setContentView(popupView);
		this.setOutsideTouchable(true);
		// Focusable lets the popup take key input, so the back key closes it instead of reaching
		// the activity underneath.
		this.setFocusable(true);
		this.setTouchable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.DropPopupAnimation);

		mFilterAreaText = (TextView) popupView
		        .findViewById(R.id.tv_filter_area);
		mFilterAreaText.setOnClickListener(this);
		mFilterAreaText.setSelected(true);

		mRightListView = (ListView) popupView
		        .findViewById(R.id.right_listview);
		mRightListView.setOnItemClickListener(itemClickListener);

		mAdapter = new CinemaFilterAdapter(context);
		mRightListView.setAdapter(mAdapter);
		mAdapter.updateData(datas);

	}

	public void setRegions(ArrayList<String> regions)
	{
		mAdapter.updateData(regions);
	}

	/**
	 * Returns the string now shown at that row, so it follows the last setRegions or onClick
	 * reload rather than the constructor list; a position outside the current rows throws
	 * IndexOutOfBoundsException.
	 */
	public String getTag(int position)
	{
		return (String) mAdapter.getItem(position);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tv_filter_area:
			mFilterAreaText.setSelected(true);
			mAdapter.updateData(mAreaList);
			break;
		default:
			break;
		}
	}

	private class CinemaFilterAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		private ArrayList<String> datas = new ArrayList<String>();

		public CinemaFilterAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return datas.size();
		}

		@Override
		public Object getItem(int position)
		{
			return datas.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The id is just the row index, so ids change whenever updateData replaces the rows.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated and its TextView cached in a ViewHolder tag
			// once, and later reuse only reads the holder back.
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(
				        R.layout.movie_cinema_filter_list_item, null);
				holder.filterName = (TextView) convertView
				        .findViewById(R.id.tv_cinema_filter_name);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.filterName.setText(datas.get(position));
			return convertView;
		}

		public void updateData(ArrayList<String> newDatas)
		{
			// Clears and refills its own list, then tells the ListView to redraw; an empty list
			// shows no rows.
			datas.clear();
			datas.addAll(newDatas);
			notifyDataSetChanged();
		}
	}

	private static class ViewHolder
	{
		private TextView filterName; // 地区名称
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		dismiss();
		return false;
	}
}
