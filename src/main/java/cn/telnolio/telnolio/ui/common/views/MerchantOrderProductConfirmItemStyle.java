/*
 * Builds one read-only row of an order confirmation list from a MerchantProduct. The constructor
 * inflates the row layout, looks up its views, sizes the photo area and then fills the row through
 * initData. The caller takes the finished row from convertView; the display width and height are
 * used only for sizing the photo.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.merchant.MerchantProduct;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.util.common.UI;

import com.androidquery.AQuery;

public class MerchantOrderProductConfirmItemStyle {

	public BaseActivity mActivity;
	public AQuery aq;
	public MerchantProduct data_obj;
	public View convertView;
	
	public ImageView iv_photo;
	public LinearLayout photo_frame_layout;
	public TextView tv_MerchantName;
	public TextView tv_MarketPrice;
	public TextView tv_MarketCount;
	
	public MerchantOrderProductConfirmItemStyle(BaseActivity activity, Context context, int dispalywidth, int displayheight,  MerchantProduct data_obj)
    {
         convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.home_merchant_order_product_confirm_item, null);
         mActivity = activity;
         this.data_obj = data_obj;
         // AQuery is bound to the inflated row, so its image loads target views inside this row.
         aq=new AQuery(convertView);
         
         photo_frame_layout = (LinearLayout)convertView.findViewById(R.id.photo_frame_layout);
         iv_photo = (ImageView)convertView.findViewById(R.id.iv_photo);
         
         tv_MerchantName = (TextView) convertView.findViewById(R.id.tv_MerchantName);
         tv_MarketPrice = (TextView) convertView.findViewById(R.id.tv_MarketPrice);
         tv_MarketCount = (TextView) convertView.findViewById(R.id.tv_MarketCount);
         
         // The frame and the image get layout parameters from the same display width, height and
         // 100, so both come out the same size.
         photo_frame_layout.setLayoutParams(UI.getLinearLayoutPararmW2(dispalywidth, displayheight, 100));
         iv_photo.setLayoutParams(UI.getLinearLayoutPararmW2(dispalywidth, displayheight, 100));
     
         //初始化数据        
         initData();
         
    } 
	
	
	/**
	 * 初始化数据
	 */
	private void initData()
	{
		// Loads ProductImage asynchronously, with memory and file caching both turned on.
		aq.id(this.iv_photo).image(data_obj.ProductImage,true,true);
		this.tv_MerchantName.setText(data_obj.Title);
		// Price and quantity get fixed prefixes: a MarketPrice of 25 shows "¥25", and a Number of
		// 2 shows "×2".
		this.tv_MarketPrice.setText("¥" + data_obj.MarketPrice);
		this.tv_MarketCount.setText("×" + data_obj.Number);
	}
}
