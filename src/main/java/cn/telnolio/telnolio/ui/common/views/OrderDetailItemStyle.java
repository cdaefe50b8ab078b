/*
 * Builds one line of an order detail list from a LineNum. The constructor inflates the row, then
 * initView finds the views, initListener installs a click handler, and initData writes the product
 * name, quantity and unit price. The views must be found before either later step, and the
 * constructor's call order ensures this.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.order.LineNum;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;

public class OrderDetailItemStyle {

	public BaseActivity mActivity;
	public LineNum data_obj;
	public View convertView;
	public RelativeLayout frame_layout;
	public TextView tv_name;
	public TextView tv_count;
	public TextView tv_price;
	
	public OrderDetailItemStyle(BaseActivity activity, Context context, int dispalywidth, int displayheight,  LineNum data_obj, boolean selected)
    {
		convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.order_order_detail_item, null);
		mActivity = activity;
         // data_obj must be set before initData, which reads Product, Quantity and UnitPrice from
         // it.
         this.data_obj = data_obj;
         //初始化引用        
         initView();
         //初始化监听事件        
         initListener();
         //初始化数据        
         initData();
    }


	/**
     * 初始化引用对象
     */
    private void initView()
    {       
		frame_layout = (RelativeLayout) convertView.findViewById(R.id.frame_layout);
		tv_name = (TextView) convertView.findViewById(R.id.tv_name);
		tv_count = (TextView) convertView.findViewById(R.id.tv_count);
		tv_price = (TextView) convertView.findViewById(R.id.tv_price);
    }
    
    /**
     * 初始化监听事件
     */
    private void initListener()
    {
		frame_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			}
		});
		
    }
    
    
    /**
     * 初始化数据
     */
    private void initData()
    {
    	
		tv_name.setText(data_obj.Product.ProductName);
		
		// Quantity gets a "×" prefix, so a quantity of 3 shows "×3".
		tv_count.setText("×"+data_obj.Quantity);
		
		// UnitPrice is parsed to a float, so "12" shows "¥12.0" and "12.5" shows "¥12.5"; a
		// non-numeric value throws NumberFormatException.
		float totalPrice = Float.parseFloat(data_obj.UnitPrice);
		tv_price.setText("¥" + totalPrice);
		
		
    }
	
}
