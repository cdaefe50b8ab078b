/*
 * Builds one row view with three category labels filled from a list of SecondGiftFilter entries,
 * which callers take from convertView. The constructor hides all three labels. initListener then
 * gives a click handler to each label whose index exists in the list, and initData fills and shows
 * labels only when the list holds exactly 1, 2 or 3 entries. Tapping a label sends, through the
 * stored activity, a broadcast with action
 * "cn.telnolio.telnolio.action.GIFT_KEYWORD_SERACH_ACTION" carrying that label's Id and Query.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.gift.SecondGiftFilter;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;

import java.util.List;

public class GiftSearchCategoryItemStyle {

    /**
     * 上下文对象引用
     */
    public BaseActivity mActivity;

    /**
     * 样式数据源
     */
    public List<SecondGiftFilter> data_obj;

    public View convertView;

    public RelativeLayout frame_layout;

    public TextView tv_category_01;
    public TextView tv_category_02;
    public TextView tv_category_03;

	/**
	 * dmw and dmh are not read here. context is cast to Activity to reach its layout inflater, so
	 * it must be an Activity. The layout is inflated with no parent.
	 */
	public GiftSearchCategoryItemStyle(BaseActivity aActivity,Context context,int dmw,int dmh, List<SecondGiftFilter> a_data_obj){
		convertView = ((Activity) context).getLayoutInflater().inflate(
                R.layout.gift_search_category_item, null);
		this.mActivity = aActivity;
		this.data_obj = a_data_obj;
		
		frame_layout = (RelativeLayout)convertView.findViewById(R.id.frame_layout);
		
		tv_category_01 = (TextView)convertView.findViewById(R.id.tv_category_01);
		tv_category_02 = (TextView)convertView.findViewById(R.id.tv_category_02);
		tv_category_03 = (TextView)convertView.findViewById(R.id.tv_category_03);
		
		// All three start hidden because initData only reveals the labels it fills, so a label
		// without a matching entry stays hidden.
		tv_category_01.setVisibility(View.INVISIBLE);
		tv_category_02.setVisibility(View.INVISIBLE);
		tv_category_03.setVisibility(View.INVISIBLE);
		
		initListener();
		initData();
	}


	private void initData() {
	    try {
            // Picks the labels by list size: a list of 2 sets and shows labels 01 and 02 and
            // leaves 03 hidden. A size of 0 or more than 3 takes the default branch and leaves all
            // three hidden. A null list throws a NullPointerException, which the empty catch
            // swallows.
            switch (data_obj.size()) {
            case 1:
                tv_category_01.setText(data_obj.get(0).Name);
                tv_category_01.setVisibility(View.VISIBLE);
                break;
            case 2:
                tv_category_01.setText(data_obj.get(0).Name);
                tv_category_02.setText(data_obj.get(1).Name);
                tv_category_01.setVisibility(View.VISIBLE);
                tv_category_02.setVisibility(View.VISIBLE);
                break;
            case 3:
                tv_category_01.setText(data_obj.get(0).Name);
                tv_category_02.setText(data_obj.get(1).Name);
                tv_category_03.setText(data_obj.get(2).Name);
                tv_category_01.setVisibility(View.VISIBLE);
                tv_category_02.setVisibility(View.VISIBLE);
                tv_category_03.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
        } catch (Exception e) {
        }
    }


    /**
     * Each label is wired in its own try, so a short list stops only the labels past its end. With
     * one entry, get(1) throws IndexOutOfBoundsException and label 02 gets no tag or listener, and
     * label 03 fails the same way in its own block.
     */
    private void initListener() {
        try {
            // The filter is kept as the view's tag so that the click handler reads it back from
            // the clicked view.
            tv_category_01.setTag(data_obj.get(0));
            tv_category_01.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This local shadows the list field and holds only the tapped label's filter.
                    SecondGiftFilter data_obj = (SecondGiftFilter) v.getTag();
                    Intent intent = new Intent("cn.telnolio.telnolio.action.GIFT_KEYWORD_SERACH_ACTION");
                    intent.putExtra("Id", data_obj.Id);
                    intent.putExtra("Query", data_obj.Query);
                    mActivity.sendBroadcast(intent);
                }
            });
        } catch (Exception e) {
        }
        
        try {
            tv_category_02.setTag(data_obj.get(1));
            tv_category_02.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SecondGiftFilter data_obj = (SecondGiftFilter) v.getTag();
                    Intent intent = new Intent("cn.telnolio.telnolio.action.GIFT_KEYWORD_SERACH_ACTION");
                    intent.putExtra("Id", data_obj.Id);
                    intent.putExtra("Query", data_obj.Query);
                    mActivity.sendBroadcast(intent);
                }
            });
        } catch (Exception e) {
        }
        
        
        try {
            tv_category_03.setTag(data_obj.get(2));
            tv_category_03.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SecondGiftFilter data_obj = (SecondGiftFilter) v.getTag();
                    Intent intent = new Intent("cn.telnolio.telnolio.action.GIFT_KEYWORD_SERACH_ACTION");
                    intent.putExtra("Id", data_obj.Id);
                    intent.putExtra("Query", data_obj.Query);
                    mActivity.sendBroadcast(intent);
                }
            });
        } catch (Exception e) {
        }
        
    }
}
