/*
 * Builds one read-only row of a gift order, showing the gift's image, its name, the total integral
 * prefixed with 米豆 and the quantity prefixed with ×. The constructor inflates the layout, sizes
 * the photo frame and image from dmw and dmh, then fills the views once from the GiftOrder;
 * nothing updates them afterwards.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.gift_order.GiftOrder;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.util.common.UI;

import com.androidquery.AQuery;

public class GiftExchangeDetailItemStyle {

	public BaseActivity mActivity;
	public View convertView;
	public GiftOrder data_obj;
	public AQuery aq;

	public LinearLayout photo_frame_layout;
	public ImageView iv_photo;
	public TextView tv_MerchantName;
	public TextView tv_MarketPrice;
	public TextView tv_MarketCount;

	public GiftExchangeDetailItemStyle(BaseActivity aActivity,
			Context context, int dmw, int dmh, GiftOrder a_data_obj) {
		convertView = ((Activity) context).getLayoutInflater().inflate(
				R.layout.gift_exchange_detail_item, null);
		this.mActivity = aActivity;
		this.data_obj = a_data_obj;
		// The AQuery is bound to this row's root view, and initData uses it to load the gift image
		// into iv_photo.
		aq = new AQuery(convertView);
		photo_frame_layout = (LinearLayout) convertView
				.findViewById(R.id.photo_frame_layout);
		iv_photo = (ImageView) convertView.findViewById(R.id.iv_photo);
		tv_MerchantName = (TextView) convertView
				.findViewById(R.id.tv_MerchantName);
		tv_MarketPrice = (TextView) convertView
				.findViewById(R.id.tv_MarketPrice);
		tv_MarketCount = (TextView) convertView
				.findViewById(R.id.tv_MarketCount);

		photo_frame_layout.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 100));
		iv_photo.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 100));
		initData();
	}

	private void initData() {
		// The image loads asynchronously from GiftImage, with the two true flags asking AQuery to
		// use its memory and file caches.
		aq.id(iv_photo).image(data_obj.GiftLineNum.Gift.GiftImage, true, true);
		tv_MerchantName.setText(data_obj.GiftLineNum.Gift.GiftName);
		tv_MarketPrice.setText("米豆" + data_obj.TotalIntegral);
		tv_MarketCount.setText("×" + data_obj.GiftLineNum.Quantity);
	}

}
