/*
 * Builds one submenu row, which callers take from convertView. The row shows a
 * SecondMerchantFilter's Name and an arrow sized with UI.getLinearLayoutPararmW2, and it hides its
 * divider when it is the last row. The submenu id is stored as a String tag on the title view.
 * Tapping the row broadcasts "cn.telnolio.telnolio.action.MERCHANT_LIST_SERACH_CHANGE_ACTION" with
 * that id and the filter's Query and Name.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.merchant.SecondMerchantFilter;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.util.common.UI;

public class MerchantListSubMenuItemStyle {

    /**
     * 上下文对象引用
     */
    public BaseActivity mActivity;

    /**
     * 样式数据源
     */
    public SecondMerchantFilter data_obj;

    public View convertView;

    public RelativeLayout task_answer_item_layout;

    public TextView tv_Title;

    public ImageView iv_arrow_right;

    public LinearLayout div_layout;

    /**
     * context must be an Activity because it is cast to one. dmw and dmh are used only to size the
     * arrow, with 25 as the third argument.
     */
    public MerchantListSubMenuItemStyle(BaseActivity aActivity, Context context, int dmw, int dmh,
            SecondMerchantFilter a_data_obj, boolean lastItem, int submenu_id) {
        convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.home_nearly_submenu_list_item, null);
        mActivity = aActivity;
        data_obj = a_data_obj;

        task_answer_item_layout = (RelativeLayout) convertView.findViewById(R.id.task_answer_item_layout);
        div_layout = (LinearLayout) convertView.findViewById(R.id.div_layout);
        tv_Title = (TextView) convertView.findViewById(R.id.tv_Title);
        iv_arrow_right = (ImageView) convertView.findViewById(R.id.iv_arrow_right);
        iv_arrow_right.setLayoutParams(UI.getLinearLayoutPararmW2(dmw, dmh, 25));

        try {
            // The id is stored as text, for example 7 becomes "7", and the click handler sends it
            // back as SubMenuId. The tag is set before the text, so with a null filter the tag
            // still holds and only the title stays empty.
            tv_Title.setTag(submenu_id + "");
            tv_Title.setText(data_obj.Name);
        } catch (Exception e) {
            
        }
        
        // INVISIBLE hides the divider on the last row but keeps its space, so every row keeps the
        // same height.
        if (lastItem) {
            div_layout.setVisibility(View.INVISIBLE);
        } else {
            div_layout.setVisibility(View.VISIBLE);
        }
        initListener();
    }

    private void initListener() {
        // The filter rides on the row's tag. If it is null, obj.Query throws inside the handler's
        // try and no broadcast is sent.
        task_answer_item_layout.setTag(data_obj);
        task_answer_item_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    SecondMerchantFilter obj = (SecondMerchantFilter) v.getTag();

                    Intent intent = new Intent("cn.telnolio.telnolio.action.MERCHANT_LIST_SERACH_CHANGE_ACTION");
                    intent.putExtra("SubMenuId", tv_Title.getTag().toString());
                    intent.putExtra("Filters", obj.Query);
                    intent.putExtra("Name", obj.Name);
                    
                    mActivity.sendBroadcast(intent);
                } catch (Exception e) {
                }
            }
        });
    }
}
