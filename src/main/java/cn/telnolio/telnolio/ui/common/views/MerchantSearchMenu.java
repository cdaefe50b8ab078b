/*
 * Shows a drop-down PopupWindow listing SecondMerchantFilter entries so the user can pick a
 * merchant category filter. The inner adapter builds the list, and both the constructor and
 * updateMenu feed it through updateData. Tapping a row stores the filter id through DBSP and
 * remembers it in mPickedId, so rebound rows keep the highlight. The tap also broadcasts the
 * choice with the current sub-menu id and closes the popup. updateSubMenuId changes the sub-menu
 * id that later taps send.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.merchant.SecondMerchantFilter;
import cn.telnolio.telnolio.util.others.Logger;

import java.util.ArrayList;
import java.util.List;

public class MerchantSearchMenu extends PopupWindow implements View.OnKeyListener{
	
	private static final String TAG = "MerchantSearchMenu";
	
	private ListView mMenuListView;
	private MerchantMenuAdapter mAdapter;
	
	private Context mContext;
	private int mSubMenuId;
	private String mPickedId;

	/**
	 * This form sets no content view and creates no adapter; the list-backed menu comes from the
	 * three-argument constructor.
	 */
	public MerchantSearchMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MerchantSearchMenu(Context context, List<SecondMerchantFilter> datas, int subMenuId) {
		this.mContext = context;
		this.mSubMenuId = subMenuId;
		View popupView = View.inflate(context, R.layout.merchant_list_menu_popup, null); 
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
        setBackgroundDrawable(new BitmapDrawable());
		// A tap on the popup's root view that no row handles closes the menu.
		popupView.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

        // 设置PopupWindow的View
        this.setContentView(popupView);
        // 设置PopupWindow是否能响应外部点击事件
        this.setOutsideTouchable(true);
        // 设置PopupWindow是否能响应点击事件
        this.setFocusable(true);
        this.setTouchable(true);
        // 设置PopupWindow的动画
        this.setAnimationStyle(R.style.DropPopupAnimation);		
        
        mMenuListView =(ListView)popupView.findViewById(R.id.menu_listview);
        mAdapter = new MerchantMenuAdapter(context);
        mMenuListView.setAdapter(mAdapter);
        // Fills the adapter's own list from datas; later changes to the caller's list do not
        // appear until updateMenu is called.
        mAdapter.updateData(datas);
	}
	
	public void updateMenu(List<SecondMerchantFilter> paramDatas) {
		mAdapter.updateData(paramDatas);
	}
	
	public void updateSubMenuId(int menuId) {
		this.mSubMenuId = menuId;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		this.dismiss();		
		return false;
	}
	
	/**
	 * Caches a row's two views in that row's tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder{
		private LinearLayout menuLayout;
		private TextView menuName;
	}
	
	private class MerchantMenuAdapter extends BaseAdapter {
		
		/**
		 * The adapter's own list; updateData replaces its contents, never the reference.
		 */
		private List<SecondMerchantFilter> datas = new ArrayList<SecondMerchantFilter>();

		private LayoutInflater mInflater;
		private ViewHolder holder = null;
		
		public MerchantMenuAdapter(Context context){
			super();
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so they do not stay stable across data updates.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A null convertView means there is no recycled row, so a new one is inflated and its
			// holder is stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();  
				convertView = mInflater.inflate(R.layout.merchant_list_menu_popup_item, null);
				holder.menuLayout = (LinearLayout) convertView.findViewById(R.id.layout_merchant_menu_item);
				holder.menuName = (TextView) convertView.findViewById(R.id.tv_merchant_menu_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final SecondMerchantFilter secondMerchantFilter = datas.get(position);
			String menuName = secondMerchantFilter.Name;
			holder.menuName.setText(menuName);
			// A row is highlighted only when its Id equals mPickedId; while nothing has been
			// picked, every row uses the normal color.
			holder.menuName.setSelected(mPickedId != null && mPickedId.equals(secondMerchantFilter.Id));
			holder.menuName.setTextColor(mContext.getResources().getColor(holder.menuName.isSelected() ? R.color.common_telnolio_yellow_text_color : R.color.display_text_color));
			// the clicked row's own holder, not the last bound one
			final ViewHolder itemHolder = holder;
			holder.menuLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Id must be an integer string; otherwise parseInt throws
					// NumberFormatException before anything is saved or sent.
					int filter = Integer.parseInt(secondMerchantFilter.Id);
					
					DBSP.saveMerchantCategorySpData(mContext, filter);
					Logger.d(TAG, "filter = "+filter);
					
					// Recording the pick makes later getView calls highlight this row; rows
					// already bound are not recolored until they are bound again.
					mPickedId = secondMerchantFilter.Id;
					itemHolder.menuName.setSelected(true);
					
					Logger.d(TAG, "holder.menuName selected="+itemHolder.menuName.isSelected());
					
					if(itemHolder.menuName.isSelected()){
						itemHolder.menuName.setTextColor(mContext.getResources().getColor(R.color.common_telnolio_yellow_text_color));
					}else{
						itemHolder.menuName.setTextColor(mContext.getResources().getColor(R.color.display_text_color));
					}
					// The broadcast carries SubMenuId as a string (3 becomes "3"), the filter Id
					// as given, and the display Name.
					Intent intent = new Intent("cn.telnolio.telnolio.action.MERCHANT_LIST_MENU_FILTER_CHANGE_ACTION");
					intent.putExtra("SubMenuId", mSubMenuId+"");
					intent.putExtra("Filters", secondMerchantFilter.Id);
					intent.putExtra("Name", secondMerchantFilter.Name);
					mContext.sendBroadcast(intent);
					
					dismiss();
				}
			});
			
			
			return convertView;
		}
		
		public void updateData(List<SecondMerchantFilter> paramDatas){
			// Clearing before addAll means an empty list empties the menu, and entries from
			// earlier calls never pile up.
			datas.clear();
			datas.addAll(paramDatas);
			notifyDataSetChanged();
		}
	}
	
}
