/*
 * Wraps one section header row of the order product list. The constructor inflates the header
 * layout and shows the given text, and setCategoryName can replace that text later on the same
 * row.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;

public class MerchantOrderProductHeaderItemStyle {

	public BaseActivity mActivity;
	public String data_obj;
	public View convertView;
	public TextView tv_category_item;
	
	public MerchantOrderProductHeaderItemStyle(BaseActivity activity, Context context, int dispalywidth, int displayheight,  String data_obj)
    {
         convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.home_merchant_order_product_header_item, null);
         mActivity = activity;
         // data_obj keeps the text given at construction; setCategoryName changes only the view,
         // not this field.
         this.data_obj = data_obj;
         //初始化引用        
         tv_category_item =(TextView)convertView.findViewById(R.id.tv_category_item);
         tv_category_item.setText(data_obj);
    }
    
	
	/**
	 * 设置CategoryName
	 * @param category_name
	 */
	public void setCategoryName(String category_name)
	{
		tv_category_item.setText(category_name);
	}
}
