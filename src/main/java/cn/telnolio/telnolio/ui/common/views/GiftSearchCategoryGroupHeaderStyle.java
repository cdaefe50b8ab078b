/*
 * Inflates a category group header and shows the given string in its single text view;
 * setCategoryName can change that text later.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;

public class GiftSearchCategoryGroupHeaderStyle {

	public BaseActivity mActivity;
	public View convertView;
	public String data_obj;

	public TextView tv_category_item;

	public GiftSearchCategoryGroupHeaderStyle(BaseActivity aActivity,
			Context context, int dmw, int dmh, String a_data_obj) {
		convertView = ((Activity) context).getLayoutInflater().inflate(
				R.layout.gift_search_category_group_header, null);
		this.mActivity = aActivity;
		this.data_obj = a_data_obj;
		tv_category_item = (TextView) convertView
				.findViewById(R.id.tv_category_item);

		tv_category_item.setText(data_obj);
	}

	/**
	 * Changes only the shown text, so data_obj still holds the string given at construction.
	 */
	public void setCategoryName(String category_name) {
		tv_category_item.setText(category_name);
	}

}
