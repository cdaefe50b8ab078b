/*
 * Builds one row of a category list with a name, a count badge and a selected look, which callers
 * take from convertView. The constructor applies the selected state, wires the click and then
 * fills the name with a count of 0. The category id lives as the tag of the name view, so
 * getCategoryId reads it back from there, and setNumber and getNumber go through the count text. A
 * tap only broadcasts "cn.telnolio.telnolio.action.ORDER_CATEGORY_CHANGE_ACTION" with the
 * CategoryId; it does not change the row's own selected state.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.merchant.MerchantCategory;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;

public class MerchantOrderCategoryItemStyle {

    /**
     * 上下文对象引用
     */
    public BaseActivity mActivity;

    /**
     * 样式数据源
     */
    public MerchantCategory data_obj;

    public View convertView;

    public RelativeLayout frame_layout;
    
    public LinearLayout left_flag;
    
    public TextView tv_name;

    public TextView tv_total_count;

	
	/**
	 * dmw and dmh are not read here. context must be an Activity because it is cast to one.
	 */
	public MerchantOrderCategoryItemStyle(BaseActivity aActivity,Context context,int dmw,int dmh,MerchantCategory a_data_obj,boolean selected){
		convertView = ((Activity) context).getLayoutInflater().inflate(
                R.layout.home_merchant_order_category_item, null);
		this.mActivity = aActivity;
		this.data_obj = a_data_obj;
		
		frame_layout = (RelativeLayout)convertView.findViewById(R.id.frame_layout);
		
		left_flag = (LinearLayout)convertView.findViewById(R.id.left_flag);
		
		tv_name = (TextView)convertView.findViewById(R.id.tv_category_name);

		tv_total_count = (TextView)convertView.findViewById(R.id.tv_total_count);
		
		setSelectedStatus(selected);
		
		initListener();
		initData();
	}
	
	/**
	 * Selected rows get a white background and show the left flag; other rows get gray1 and hide
	 * the flag but keep its space. Callers can call this again to move the selection.
	 */
	public void setSelectedStatus(boolean a_selectd){
		if (a_selectd) {
		    frame_layout.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
            left_flag.setVisibility(View.VISIBLE);
        }else{
        	frame_layout.setBackgroundColor(mActivity.getResources().getColor(R.color.gray1));
            left_flag.setVisibility(View.INVISIBLE);
        }
	}

	private void initData() {
	    // Starting at "0" keeps the badge hidden until setNumber gets a positive value.
	    setNumber("0");
	    // getCategoryId depends on this tag. A null CategoryId makes that getter throw when it
	    // calls toString.
	    tv_name.setTag(data_obj.CategoryId);
	    tv_name.setText(data_obj.CategoryName);
    }
	
	public String getCategoryId(){
		return tv_name.getTag().toString();
	}
	
	public String getCategoryName(){
		return tv_name.getText().toString();
	}

	/**
	 * Input that does not parse, or is null, counts as 0. Example: "12" shows 12 and the badge is
	 * visible, "abc" shows 0 and hides it, and "-3" shows -3 and hides it.
	 */
	public void setNumber(String a_number){
	    int number = 0;
	    
	    try {
	        number = Integer.parseInt(a_number);
        } catch (Exception e) {
        }
	    
		// The text is set even when the badge is hidden, so getNumber returns the parsed value,
		// such as "0" after bad input.
		tv_total_count.setText(number+"");
		
		if (number > 0) {
		    tv_total_count.setVisibility(View.VISIBLE);
        }else{
            tv_total_count.setVisibility(View.INVISIBLE);
        }
	}
	
	public String getNumber(){
		return tv_total_count.getText().toString();
	}

    private void initListener() {
        frame_layout.setTag(data_obj);
        frame_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MerchantCategory data_obj = (MerchantCategory) v.getTag();
                Intent intent = new Intent("cn.telnolio.telnolio.action.ORDER_CATEGORY_CHANGE_ACTION");
                intent.putExtra("CategoryId", data_obj.CategoryId);
                mActivity.sendBroadcast(intent);
            }
        });
    }
}
