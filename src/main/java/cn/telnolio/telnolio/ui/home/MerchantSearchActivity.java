/*
 * Collects a merchant search keyword and passes it on by system broadcast. onCreate builds the
 * views, wires the click and text listeners, and schedules the keyboard. A TextWatcher keeps
 * mKeyword equal to the trimmed input and switches between the cancel and search labels. Search
 * broadcasts the keyword under the "KEYWORD" extra and then closes the screen; cancel and the back
 * key close it without broadcasting.
 */
package cn.telnolio.telnolio.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;

/**
 * 类描述：商户搜索
 * 功能详细描述:
 * 1 输入关键字
 */
public class MerchantSearchActivity extends BaseActivity {
    /**
     * 日志标记
     */
    private static final String TAG = "MerchantSearchActivity";

    /**
     * 搜索标签
     */
    private TextView mSearchTxt;

    /**
     * 取消标签
     */
    private TextView mCancelTxt;

    /**
     * 关键字输入框
     */
    private EditText mInputEt;

    /**
     * 关键字
     */
    private String mKeyword;

    /**
     * 删除按钮
     */
    private ImageButton mSearchDeleteBtn;

    /**
     * 删除按钮布局
     */
    private LinearLayout mSearchDeleteLayout;

    /**
     * 加载中
     */
    private LinearLayout mLoadingLayout;

    /**
     * 延迟任务处理
     */
    private Handler  mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard starts hidden; onFocusChange later brings it up once the input has
        // requested focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mContext = this;
        setContentView(R.layout.home_nearly_merchant_search);
        initUI();
        initListener();
        initData();
    }

    /**
     * 功能详细描述：初始化
     */
    private void initUI() {
        // 搜索
        mSearchTxt = (TextView) findViewById(R.id.tv_search);
        // 取消
        mCancelTxt = (TextView) findViewById(R.id.tv_cancel);
        // 关键字输入框
        mInputEt = (EditText) findViewById(R.id.et_input);
        mInputEt.setFocusable(true);
        mInputEt.setFocusableInTouchMode(true);
        mInputEt.requestFocus();
        // 删除项布局
        mSearchDeleteLayout = (LinearLayout) findViewById(R.id.layout_search_delete);
        // 删除Button
        mSearchDeleteBtn = (ImageButton) findViewById(R.id.btn_search_delete);

        // 加载中
        mLoadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        // Passes the focus state right after requestFocus, so a focused input normally leads to
        // the keyboard being toggled on.
        onFocusChange(mInputEt.isFocused());
    }


    /**
     * 延迟显示或隐藏键盘
     */
    private void onFocusChange(final boolean isFocused) {
        // Runs 100 ms later on the main thread, and uses the isFocused value captured at call time
        // rather than re-reading the focus.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (true == isFocused) {
                    // toggleSoftInput flips the current keyboard state; since the window starts
                    // with it hidden, this normally shows it.
                    imm.toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);
                }
                else {
                    // Hides the keyboard for the window that holds the input field.
                    imm.hideSoftInputFromWindow(mInputEt.getWindowToken(), 0);
                }
            }
        }, 100);
    }


    private void initData() {
    }

    /**
     * 功能详细描述:初始化监听器
     */
    private void initListener() {
        // 取消
        mCancelTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish followed by activityRightOut is the same close sequence used by search
                // and the back key.
                finish();
                activityRightOut();
            }
        });

        // 搜索
        mSearchTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                    "cn.telnolio.telnolio.action.MERCHANT_KEYWORD_SERACH_ACTION");
                // mKeyword stays null until the first text change, and the search label is only
                // made visible once afterTextChanged sees a non-empty keyword.
                intent.putExtra("KEYWORD", mKeyword);
                sendBroadcast(intent);

                finish();
                activityRightOut();
            }
        });

        // 清空输入
        mSearchDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher, which clears mKeyword and restores the
                // cancel label.
                mInputEt.setText("");
            }
        });

        // 文本输入监听
        mInputEt.addTextChangedListener(new EditTextChangedListener());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        // Both the down and up events of the back key are consumed, so default back handling never
        // runs. Finishing only on down closes the screen once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                finish();
                activityRightOut();
            }
            result = true;
        }
        else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * 描述:EditText的监听事件
     */
    private class EditTextChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimming makes whitespace-only input count as empty; for example, "  " becomes "".
            mKeyword = s.toString().trim();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A non-empty keyword shows search and the clear control and hides cancel; an empty
            // one reverses this, so only one of cancel or search is ever visible.
            if (null != mKeyword && !"".equals(mKeyword)) {
                mCancelTxt.setVisibility(View.GONE);
                mSearchTxt.setVisibility(View.VISIBLE);
                mSearchDeleteLayout.setVisibility(View.VISIBLE);
                mSearchDeleteLayout.setFocusable(true);
            } else {
                mCancelTxt.setVisibility(View.VISIBLE);
                mSearchTxt.setVisibility(View.GONE);
                mSearchDeleteLayout.setVisibility(View.GONE); 
            }
        }
    }

}
