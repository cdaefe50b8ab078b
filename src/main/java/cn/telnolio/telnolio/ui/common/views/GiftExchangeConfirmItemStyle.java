/*
 * Builds one row of a gift exchange confirmation, showing the gift's short title, a quantity with
 * plus and minus buttons, and a price total in 米豆. The quantity lives both as the text and as a
 * string tag on tv_cash_total. Each button reads the tag, changes the count, writes text and tag
 * back, recomputes gift_cash_total and broadcasts the new total and count. getCashTotal and
 * getNumber let the owner read the current state without waiting for the broadcast.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.gift.GiftDetail;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.util.common.UI;

public class GiftExchangeConfirmItemStyle {
	protected static final String TAG = GiftExchangeConfirmItemStyle.class
			.getSimpleName();
	public BaseActivity mActivity;
	public View convertView;
	/**
	 * Starting count; the row first shows 1 item at the unit price.
	 */
	public int gift_count = 1;
	public int gift_cash_total = 0;
	public GiftDetail data_obj;

	public LinearLayout photo_frame_layout;
	public TextView tv_GiftName;
	public TextView tv_MarketPrice;
	public TextView tv_cash_total;
	public ImageView iv_decline;
	public ImageView iv_add;

	public GiftExchangeConfirmItemStyle(BaseActivity aActivity,
			Context context, int dmw, int dmh, GiftDetail a_data_obj) {
		convertView = ((Activity) context).getLayoutInflater().inflate(
				R.layout.gift_exchange_confirm_item, null);
		this.mActivity = aActivity;
		this.data_obj = a_data_obj;
		photo_frame_layout = (LinearLayout) convertView
				.findViewById(R.id.photo_frame_layout);
		tv_GiftName = (TextView) convertView.findViewById(R.id.tv_GiftName);
		tv_MarketPrice = (TextView) convertView
				.findViewById(R.id.tv_MarketPrice);
		tv_cash_total = (TextView) convertView.findViewById(R.id.tv_cash_total);
		iv_decline = (ImageView) convertView.findViewById(R.id.iv_decline);
		iv_add = (ImageView) convertView.findViewById(R.id.iv_add);

		iv_decline.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 30));
		iv_add.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 30));
		tv_GiftName.setLayoutParams(UI.getLinearLayoutPararmW(dmw, dmh, 240));
		tv_cash_total.setLayoutParams(UI.getLinearLayoutPararmW(dmw, dmh, 50));

		initListener();
		initData();
	}

	private void initData() {
		tv_GiftName.setText(data_obj.ShortTitle);
		// MemberPrice is parsed as a float and truncated for display, so a non-numeric price
		// throws here, inside the constructor.
		tv_MarketPrice.setText(((int) Float
				.parseFloat(data_obj.MemberPrice)) + "米豆");
		tv_cash_total.setText(gift_count + "");
		// 数量同时保存在tag中，供加减按钮读取
		tv_cash_total.setTag(tv_cash_total.getText().toString());
		gift_cash_total = (int) Float.parseFloat(data_obj.MemberPrice);
	}

	private void initListener() {
		iv_add.setTag(data_obj);
		iv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int number = 0;
				// If the tag can't be parsed the count falls back to 0, so a press of plus then
				// yields 1.
				try {
					number = Integer.parseInt(tv_cash_total.getTag()
							.toString());
				} catch (Exception e) {
				}
				number++;
				// The cap applies at or above the stock number, so reaching the limit exactly also
				// shows the notice: with 3 left and a count of 2, the press gives 3 and the toast
				// reads 库存只剩3件.
				if (number >= data_obj.SurplusTotalNumber) {
					number = data_obj.SurplusTotalNumber;
					Toast.makeText(mActivity, "库存只剩" + number + "件",
							Toast.LENGTH_SHORT).show();
				}
				tv_cash_total.setVisibility(View.VISIBLE);
				iv_decline.setVisibility(View.VISIBLE);
				tv_cash_total.setText(number + "");
				tv_cash_total.setTag(tv_cash_total.getText().toString());

				// The total is truncated after multiplying: a price of 12.5 and a count of 3 give
				// 37.5, stored as 37.
				gift_cash_total = (int) (Float.parseFloat(data_obj.MemberPrice) * number);
				tv_MarketPrice.setText(gift_cash_total + "米豆");

				Intent intent = new Intent(
						"cn.telnolio.telnolio.action.ORDER_GIFT_NUMBER_CHANGE_ACTION");
				intent.putExtra("gift_cash_total", gift_cash_total);
				intent.putExtra("gift_number_total", getNumber());
				mActivity.sendBroadcast(intent);
			}
		});

		iv_decline.setTag(data_obj);
		iv_decline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int number = 0;
				try {
					number = Integer.parseInt(tv_cash_total.getTag()
							.toString());
				} catch (Exception e) {
				}
				// The count never goes below 1: at 1 the decrement gives 0, the branch below is
				// skipped, and the row, the total and the broadcast stay as they were.
				if (number > 0) {
					number--;
				}
				if (number > 0) {
					tv_cash_total.setText(number + "");
					tv_cash_total.setTag(tv_cash_total.getText().toString());

					gift_cash_total = (int) (Float.parseFloat(data_obj.MemberPrice) * number);
					tv_MarketPrice.setText(gift_cash_total + "米豆");

					Intent intent = new Intent(
							"cn.telnolio.telnolio.action.ORDER_GIFT_NUMBER_CHANGE_ACTION");
					intent.putExtra("gift_cash_total", gift_cash_total);
					intent.putExtra("gift_number_total", getNumber());
					mActivity.sendBroadcast(intent);
				}
			}
		});
	}

	public int getCashTotal() {
		return this.gift_cash_total;
	}

	public int getNumber() {
		// Reads the count from the tag, not the text, so it throws NumberFormatException if the
		// tag isn't a number.
		return Integer.parseInt(tv_cash_total.getTag().toString());
	}

}
