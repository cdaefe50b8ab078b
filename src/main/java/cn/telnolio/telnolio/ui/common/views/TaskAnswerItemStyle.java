/*
 * Builds one answer row of a task question. The constructor inflates the row, finds its views,
 * shows the answer text, sets the divider and the selected background, and then attaches the click
 * handler. A tap does not change the row itself; it broadcasts the answer Id and QuestionId, and
 * the background changes only when setSelectedStatus is called. mActivity is assigned before
 * initData because setSelectedStatus needs it to look up colors.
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
import cn.telnolio.telnolio.model.object.task.TaskAnswer;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;

public class TaskAnswerItemStyle {

	public BaseActivity mActivity;
	public TaskAnswer data_obj;
	public View convertView;
	public RelativeLayout task_answer_item_layout;
	public LinearLayout div_layout;
	public TextView tv_Answer;
	
	public TaskAnswerItemStyle(BaseActivity activity, Context context, int dispalywidth, int displayheight,  TaskAnswer data_obj, boolean isLastItem, boolean isSelected)
    {
		convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.home_task_answer_item, null);
		mActivity = activity;
         // data_obj must be set before initData and initListener, which both read it.
         this.data_obj = data_obj;
         //初始化引用        
         initView();
         //初始化数据        
         initData(isLastItem, isSelected);
         //初始化监听事件        
         initListener();
    }

    
    

	/**
     * 初始化引用对象
     */
    private void initView()
    {       
		task_answer_item_layout = (RelativeLayout) this.convertView.findViewById(R.id.task_answer_item_layout);
		div_layout = (LinearLayout) this.convertView.findViewById(R.id.div_layout);
		tv_Answer = (TextView) this.convertView.findViewById(R.id.tv_Answer);
    }
    
    /**
     * 初始化数据
     */
    private void initData(boolean isLastItem, boolean isSelected)
    {
    	// The answer Id is stored on the text view so getTaskId can return it later.
    	this.tv_Answer.setTag(this.data_obj.Id);
    	this.tv_Answer.setText(this.data_obj.Answer);
        
        // The last row hides its divider with INVISIBLE, which keeps the divider's space so every
        // row keeps the same height.
        if(isLastItem)
        {
        	this.div_layout.setVisibility(View.INVISIBLE);
        }
        else
        {
        	this.div_layout.setVisibility(View.VISIBLE);
        }
        setSelectedStatus(isSelected);
    }
    
    
    /**
     * 初始化监听事件
     */
    private void initListener()
    {
		// The TaskAnswer is kept on the layout's tag and read back when the row is clicked.
		task_answer_item_layout.setTag(this.data_obj);
		task_answer_item_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TaskAnswer obj = (TaskAnswer) v.getTag();
				
				// Each tap sends the broadcast, even when this answer is already shown as
				// selected.
				Intent intent = new Intent("cn.telnolio.telnolio.action.TASK_ANSWER_SELECTED_ACTION");
		        intent.putExtra("Answer_Id", obj.Id);
		        intent.putExtra("QuestionId", obj.QuestionId);
				mActivity.sendBroadcast(intent);
			}
		});
    }
    
    
    /**
     * 设置答案是否是选中状态
     * @param bResult
     */
    public void setSelectedStatus(boolean bResult)
    {
    	// Selected rows get the gray1 background and all others white, so calling with false
    	// clears an earlier highlight.
    	if(bResult)
    		this.task_answer_item_layout.setBackgroundColor(mActivity.getResources().getColor(R.color.gray1));
    	else
    		this.task_answer_item_layout.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
    }
   
    /**
     * 答案ID
     * @return
     */
    public String getTaskId()
    {
    	// Returns the answer Id stored by initData, as a string.
    	return this.tv_Answer.getTag().toString();
    }
}
