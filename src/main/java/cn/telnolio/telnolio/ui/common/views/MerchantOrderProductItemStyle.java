/*
 * Builds one orderable product row with add and remove buttons, and keeps the purchase count in
 * the view itself. The count lives as a String in the tag of tv_cash_total, mirrored in its text.
 * The click handlers read that tag, change it, update whether the count and remove button are
 * visible, and broadcast the product's CategoryId. The getters read values back from view tags and
 * text, so they only work after initData has run, which the constructor ensures.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.merchant.MerchantProduct;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;

import com.androidquery.AQuery;

public class MerchantOrderProductItemStyle {

	public BaseActivity mActivity;
	public AQuery aq;
	public MerchantProduct data_obj;
	public View convertView;
	public LinearLayout root_frame_layout;
	
	public ImageView iv_photo;
	public LinearLayout photo_frame_layout;
	public TextView tv_MerchantName;
	public TextView tv_MarketPrice;
	public ImageView iv_decline;
	public ImageView iv_add;
	public TextView tv_cash_total;
	
	public MerchantOrderProductItemStyle(BaseActivity activity, Context context, int dispalywidth, int displayheight,  MerchantProduct data_obj)
    {
         convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.home_merchant_order_product_item, null);
         mActivity = activity;
         this.data_obj = data_obj;
         aq=new AQuery(convertView);
         root_frame_layout = (LinearLayout)convertView.findViewById(R.id.root_frame_layout);
         photo_frame_layout = (LinearLayout)convertView.findViewById(R.id.photo_frame_layout);
         iv_photo = (ImageView)convertView.findViewById(R.id.iv_photo);
         iv_decline = (ImageView) convertView.findViewById(R.id.iv_decline);
         iv_add = (ImageView) convertView.findViewById(R.id.iv_add);
         tv_MerchantName = (TextView) convertView.findViewById(R.id.tv_MerchantName);
         tv_MarketPrice = (TextView) convertView.findViewById(R.id.tv_MarketPrice);
         // tv_cash_total is bound to the tv_purchase_quantity view and holds the purchase count
         // shown on this row.
         tv_cash_total = (TextView) convertView.findViewById(R.id.tv_purchase_quantity);
        
         //初始化监听事件        
         initListener();
         
         //初始化数据        
         initData();
    } 
    
	/**
	 * 初始化数据
	 */
	private void initData()
	{
		// Loads the product image with memory and file caching, a target width of 100 and fallback
		// id 0.
		aq.id(this.iv_photo).image(data_obj.ProductImage,true,true, 100, 0);
		this.tv_MerchantName.setText(data_obj.Title);
		// The tag keeps the raw MarketPrice for getCash, while the text carries the "¥" prefix.
		this.tv_MarketPrice.setTag(data_obj.MarketPrice);
		this.tv_MarketPrice.setText("¥" + data_obj.MarketPrice);
		this.tv_cash_total.setText(data_obj.Number);
		// The tag copies the displayed text, so the count that clicks read always matches what the
		// user sees.
		this.tv_cash_total.setTag(this.tv_cash_total.getText().toString());
		// Storing CategoryId on the photo lets getCategoryId answer from the view alone.
		this.iv_photo.setTag(data_obj.CategoryId);
		setNumberVisibiltyStatus();
	}
	/**
	 * 设置数字是否显示状态
	 */
	private void setNumberVisibiltyStatus()
	{
		int iCount = 0;
		try{
			// A missing or non-numeric tag falls back to 0, which hides both the count and the
			// remove button.
			iCount = Integer.parseInt(this.tv_cash_total.getTag().toString());	
		}catch (Exception e) {
			
		}		
		if(iCount > 0)
		{
			this.tv_cash_total.setVisibility(View.VISIBLE);
			this.iv_decline.setVisibility(View.VISIBLE);
		}
		else 
		{
			this.tv_cash_total.setVisibility(View.INVISIBLE);
			this.iv_decline.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 初始化监听事件
	 */
	private void initListener()
	{
		iv_add.setTag(this.data_obj);
		iv_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The count is read from the tag at click time, and an unparsable value counts as
				// 0, so a first tap on an empty row shows "1".
				int iCount = 0;
				try{
					iCount = Integer.parseInt(tv_cash_total.getTag().toString());	
				}catch (Exception e) {
				}
				iCount = iCount + 1;
				
				tv_cash_total.setVisibility(LinearLayout.VISIBLE);
				iv_decline.setVisibility(LinearLayout.VISIBLE);
				
				tv_cash_total.setText(iCount + "");
				tv_cash_total.setTag(tv_cash_total.getText().toString());
				
				//发送广播
				MerchantProduct data_obj = (MerchantProduct) v.getTag();
				Intent intent = new Intent("cn.telnolio.telnolio.action.ORDER_PRODUCT_NUMBER_CHANGE_ACTION");
		        intent.putExtra("CategoryId", data_obj.CategoryId);
				mActivity.sendBroadcast(intent);
			}
		});
		
		iv_decline.setTag(this.data_obj);
		iv_decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int iCount = 0;
				try{
					iCount = Integer.parseInt(tv_cash_total.getTag().toString());	
				}catch (Exception e) {
				}
				
				// The count never goes below 0: a tag of "1" becomes 0 and hides the count and
				// button, while "0" stays 0 but still sends the broadcast.
				if(iCount > 0)
					iCount = iCount - 1;
				
				if(iCount <= 0)
				{
					tv_cash_total.setVisibility(LinearLayout.INVISIBLE);
					iv_decline.setVisibility(LinearLayout.INVISIBLE);
				}
				
				tv_cash_total.setText(iCount + "");
				tv_cash_total.setTag(tv_cash_total.getText().toString());
				//发送广播
				MerchantProduct data_obj = (MerchantProduct) v.getTag();
				Intent intent = new Intent("cn.telnolio.telnolio.action.ORDER_PRODUCT_NUMBER_CHANGE_ACTION");
		        intent.putExtra("CategoryId", data_obj.CategoryId);
				mActivity.sendBroadcast(intent);
				
			}
		});
	}
	
	
	/**
	 * 获取分类ID
	 * @return
	 */
	public String getCategoryId()
	{
		// Returns the CategoryId stored on the photo by initData, as a string.
		return this.iv_photo.getTag().toString();
	}
	/**
	 * 获取当前项的数量
	 * @return 
	 */
	public String getNumber()
	{
		// Returns the displayed count text, for example "3" after three taps on add starting from
		// 0.
		return this.tv_cash_total.getText().toString();
	}
	/**
	 * 商品价格
	 * @return 
	 */
	public String getCash()
	{
		return this.tv_MarketPrice.getTag().toString();
	}
	
	/**
	 * 设置当前项的是否显示
	 * @param isshow
	 */
	public void setItemVisibility(boolean isshow)
	{
		// GONE removes the row from layout so it takes no space, and VISIBLE restores it.
		if(isshow)
			this.root_frame_layout.setVisibility(View.VISIBLE);
		else
			this.root_frame_layout.setVisibility(View.GONE);
	}
}
