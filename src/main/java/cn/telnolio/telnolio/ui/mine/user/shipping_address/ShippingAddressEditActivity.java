/*
 * Screen for adding, editing or deleting one shipping address, driven by the "MODE" intent extra
 * and the shared GLOBAL.SHIPPING_ADDRESS_OBJ. In "EDIT" mode the form is filled from that shared
 * object; in any other mode the shared object is replaced by a new item that carries the stored
 * user id. Save copies the trimmed form text into the shared object and starts a put task in edit
 * mode or a post task otherwise, while delete starts a delete task in edit mode only. Each task
 * shows a mask while it runs, and on success it broadcasts a result action and closes the screen.
 * A receiver registered in onCreate and unregistered in onDestroy closes the screen or refreshes
 * the province text when those broadcasts arrive.
 */
package cn.telnolio.telnolio.ui.mine.user.shipping_address;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.shipping_address.ShippingAddressItem;
import cn.telnolio.telnolio.task.api.shipping_address.DeleteShippingAddressTask;
import cn.telnolio.telnolio.task.api.shipping_address.PostShippingAddressTask;
import cn.telnolio.telnolio.task.api.shipping_address.PutShippingAddressTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UTIL;

import com.androidquery.AQuery;

import java.util.List;

public class ShippingAddressEditActivity extends BaseActivity{

    private CommonTitleBar mTitlebar;
    private RelativeLayout delete_btn_layout;
    /**
     * Overlay that is made visible when a task starts and hidden when it ends, fails or the
     * activity is destroyed.
     */
    private LinearLayout masklayout;
    private TextView tv_title_bar;
    private TextView mSaveText;

    private CommonReceiver mCommonReceiver;

    private LinearLayout et_provice_layout;
    private TextView tv_provice;
    private EditText et_shipping_address_username;
    private EditText et_shipping_address_phone;
    private EditText et_shipping_address_detail;
    
    /**
     * Holds "EDIT" or any other string, which means add; initData never leaves it null, and the
     * click handlers rely on that when they call MODE.equals.
     */
    private String MODE;
    /**
     * Captured from the shared object in initData; it is written back before a put and passed to
     * the delete task.
     */
    private String ShippingAddressId;//编辑时需要传递，新增时不需要传递
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_user_shipping_address_edit);
        // Keeps the soft keyboard hidden when the screen opens, even though the form starts with
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mContext = this;
        AQ = new AQuery(mContext);
        mCommonReceiver = new CommonReceiver();
        mCommonReceiver.register();
        
        // initUI has to run first, because initListener and initData both use the views it looks
        // up.
        initUI();
        initListener();
        initData();
    }
    
    private void initUI(){
        mTitlebar =(CommonTitleBar) findViewById(R.id.mine_user_shipping_address_edit_titlebar);
        tv_title_bar=mTitlebar.getTitlebar();
        tv_title_bar.setText(R.string.titlebar_shipping_address);
        mSaveText=mTitlebar.getRightText();
        mSaveText.setText("保存");
        
        delete_btn_layout=(RelativeLayout) findViewById(R.id.delete_btn_layout);
        masklayout = (LinearLayout) findViewById(R.id.masklayout);
        
        et_provice_layout = (LinearLayout) findViewById(R.id.et_provice_layout);
        tv_provice = (TextView) findViewById(R.id.tv_provice);
        et_shipping_address_username = (EditText) findViewById(R.id.et_shipping_address_username);
        et_shipping_address_phone = (EditText) findViewById(R.id.et_shipping_address_phone);
        et_shipping_address_detail = (EditText) findViewById(R.id.et_shipping_address_detail);
    } 
    
    private void initData(){
        // getStringExtra returns null when the extra is missing; the catch and the null check both
        // fall back to "", so later equals calls never run on null.
        try{
        	MODE=this.getIntent().getStringExtra("MODE");
        }catch (Exception e){
            MODE="";
        }
        if(MODE==null){
            MODE="";
        }
        if(MODE.equals("EDIT")){
        	tv_title_bar.setText("修改地址");
        	ShippingAddressId=GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingAddressId;
        	
        	// Province and city are joined only when they differ. Province "A", city "A", county
        	// "C" shows "AC"; with city "B" it shows "ABC".
        	String provice=GLOBAL.SHIPPING_ADDRESS_OBJ.ProvinceName;
        	if(!provice.equals(GLOBAL.SHIPPING_ADDRESS_OBJ.CityName)){
        		provice=provice+GLOBAL.SHIPPING_ADDRESS_OBJ.CityName;
        	}
        	tv_provice.setText(provice+GLOBAL.SHIPPING_ADDRESS_OBJ.CountyName);
        	et_shipping_address_username.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingName);
        	et_shipping_address_phone.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.Telephone);
        	et_shipping_address_detail.setText(GLOBAL.SHIPPING_ADDRESS_OBJ.DetailAddress);
        } else {
        	tv_title_bar.setText("新增地址");
        	// Add mode starts from a new item so the save handler does not fill in fields left
        	// over from an earlier address.
        	GLOBAL.SHIPPING_ADDRESS_OBJ = new ShippingAddressItem();
        	GLOBAL.SHIPPING_ADDRESS_OBJ.UserId = DBSP.loadUserIdSpData(mContext);
        }
        
    }
    
    private void initListener(){
        mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                activityRightOut();
            }
        });

        et_provice_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The province text is not set from this call; it changes only when the
            	// ADDRESS_UPDATED broadcast reaches the receiver below.
            	Intent intent = new Intent(ShippingAddressEditActivity.this,ProviceListActivity.class);
                startActivity(intent);
                activityLeftIn();
            }
        });
        
        mSaveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Only the three text fields are copied here; the province fields keep whatever
            	// the shared object already holds.
            	GLOBAL.SHIPPING_ADDRESS_OBJ.DetailAddress=et_shipping_address_detail.getText().toString().trim();
            	GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingName=et_shipping_address_username.getText().toString().trim();
            	GLOBAL.SHIPPING_ADDRESS_OBJ.Telephone=et_shipping_address_phone.getText().toString().trim();

            	if(MODE.equals("EDIT")){
            		// Writes back the id captured in initData so the put refers to the address
            		// that was opened.
            		GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingAddressId=ShippingAddressId;
            		PutShippingAddressTask();
            	}else{
            		PostShippingAddressTask();
            	}	
            	
            }
        });
        
        delete_btn_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// These fields are copied into the shared object as well, but the delete task
            	// receives only the id.
            	GLOBAL.SHIPPING_ADDRESS_OBJ.DetailAddress=et_shipping_address_detail.getText().toString().trim();
            	GLOBAL.SHIPPING_ADDRESS_OBJ.ShippingName=et_shipping_address_username.getText().toString().trim();
            	GLOBAL.SHIPPING_ADDRESS_OBJ.Telephone=et_shipping_address_phone.getText().toString().trim();

            	// In add mode there is no stored id, so tapping delete does nothing.
            	if(MODE.equals("EDIT")){
            		DeleteShippingAddressTask(ShippingAddressId);
            	}
            	
            }
        });
    }
    
    //－－－－－－－－－－－－－－－－－－－－－－－－新增收获地址－－－－－－－－－－－－－－－－－－－－
    private void PostShippingAddressTask() {
        PostShippingAddressTask listTask = new PostShippingAddressTask(new AsyncTaskDelegate<List<Additional>>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> asyncTask) {
                masklayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> asyncTask , List<Additional> result) {
                try {
    			    // Only the first element decides the outcome. If isSuccess is true, the
    			    // add-success action is broadcast and the screen closes; if false, the server
    			    // message is shown; a null or empty list shows the generic failure text.
    			    if (result != null && result.size() != 0) {
    			        if(result.get(0).isSuccess){
    			            mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.ADD_ADDRESS_SUCCESS_ACTION"));
    			          finish();
    			            activityRightOut();
    			        }else{
    			            UTIL.showToast(ShippingAddressEditActivity.this, dmw, dmh, result.get(0).message);
    			        }
    			    } else {
    			        UTIL.showToast(ShippingAddressEditActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
    			    }
    			} catch (Exception e) {
    			}
                // Runs after the try block whatever happens, so the mask is hidden even when the
                // result handling throws or the screen is finishing.
                masklayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> asyncTask ,Throwable t, final String errMsg) {
                masklayout.setVisibility(View.INVISIBLE);
                // The throwable and errMsg are not used; the user always sees the same generic
                // failure text.
                UTIL.showToast(ShippingAddressEditActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
            }
        });
        listTask.start(mContext);
    }
    
  //－－－－－－－－－－－－－－－－－－－－－－－－修改收获地址－－－－－－－－－－－－－－－－－－－－
    private void PutShippingAddressTask() {
        // Same flow as the post task, except that success broadcasts the edit-success action.
        PutShippingAddressTask listTask = new PutShippingAddressTask(new AsyncTaskDelegate<List<Additional>>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> asyncTask) {
                masklayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> asyncTask , List<Additional> result) {
            	try {
    			    if (result != null && result.size() != 0) {
    			        if(result.get(0).isSuccess){
    			            mContext.sendBroadcast(new Intent("cn.telnolio.telnolio.action.EDIT_ADDRESS_SUCCESS_ACTION"));
    			            finish();
    			            activityRightOut();
    			        }else{
    			            UTIL.showToast(ShippingAddressEditActivity.this, dmw, dmh, result.get(0).message);
    			        }
    			    } else {
    			        UTIL.showToast(ShippingAddressEditActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
    			    }
    			} catch (Exception e) {
    			}
                masklayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> asyncTask ,Throwable t, final String errMsg) {
            	masklayout.setVisibility(View.INVISIBLE);
                UTIL.showToast(ShippingAddressEditActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
            }
        });
        listTask.start(mContext);
    }
    
  //－－－－－－－－－－－－－－－－－－－－－－－－删除收获地址－－－－－－－－－－－－－－－－－－－－
    private void DeleteShippingAddressTask(String shippId) {
        // Same flow as the post and put tasks, except that success broadcasts the delete action
        // with an extra.
        DeleteShippingAddressTask listTask = new DeleteShippingAddressTask(new AsyncTaskDelegate<List<Additional>>() {
            @Override
            public void willStart(AsyncTask<?, ?, ?> asyncTask) {
                masklayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> asyncTask , List<Additional> result) {
            	try {
            		if (result != null && result.size() != 0) {
            			if(result.get(0).isSuccess){
            				Intent msg=new Intent("cn.telnolio.telnolio.action.DELETE_ADDRESS_SUCCESS_ACTION");
            				// The "ShippId" extra takes the result's AdditionalObject, not the
            				// shippId argument that was passed to the task.
            				msg.putExtra("ShippId", result.get(0).AdditionalObject);
            				mContext.sendBroadcast(msg);
            				finish();
            				activityRightOut();
            			}else{
            				UTIL.showToast(ShippingAddressEditActivity.this, dmw, dmh, result.get(0).message);
            			}
            		} else {
            			UTIL.showToast(ShippingAddressEditActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
            		}
            	} catch (Exception e) {
            	}
            	masklayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> asyncTask ,Throwable t, final String errMsg) {
            	masklayout.setVisibility(View.INVISIBLE);
            	UTIL.showToast(ShippingAddressEditActivity.this, dmw, dmh, mContext.getString(R.string.err_exec_failed));
            }
        });
        // The id is passed to start here, unlike the post and put tasks, which get only the
        // context.
        listTask.start(mContext,shippId);
    }
    
    //－－－－－－－－－－－－－－－－－－－－broadcast－－－－－－－－－－－－－－－－－－－
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Pairs with the register call in onCreate; the mask is also hidden so it is not left
        // visible.
        mCommonReceiver.unRegister();
        masklayout.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Listens for two app actions while the activity exists and acts on the activity's views and
     * lifecycle.
     */
    private class CommonReceiver extends BroadcastReceiver {
        public void register(){
            final IntentFilter filter = new IntentFilter();
            filter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
            filter.addAction("cn.telnolio.telnolio.action.ADDRESS_UPDATED_ACTION");
            registerReceiver(this, filter);
       }
       public void unRegister(){
           unregisterReceiver(this);
       }

       @Override
       public void onReceive(Context context, Intent intent) {
        // A close request finishes the screen without the slide-out transition that the back paths
        // use.
        if (intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
            finish();
        }
        if (intent.getAction().equals(
                "cn.telnolio.telnolio.action.ADDRESS_UPDATED_ACTION")) {
            // Shows GLOBAL.SHIPPING_ADDRESS as it is, without the province and city joining done
            // in initData.
            tv_provice.setText(GLOBAL.SHIPPING_ADDRESS);
        }
       }
   }
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is consumed on both press and release. The screen finishes only on
		// ACTION_DOWN, so one press closes it once, and returning true stops the default back
		// handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityRightOut();
			}
			return true;
		} else
			return super.dispatchKeyEvent(event);
	}
}
