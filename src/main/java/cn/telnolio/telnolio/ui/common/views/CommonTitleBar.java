/*
 * Builds a title bar from a shared layout with a back area, a title text, a right image button and
 * a right text. Each constructor runs init, which inflates the layout into this LinearLayout,
 * reads the custom XML attributes to set the right views' visibility and drawables, and caches the
 * child views. The getters and setters after that only forward to those cached views.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;

public class CommonTitleBar extends LinearLayout {
	private final static String TAG = CommonTitleBar.class.getSimpleName();

	private LinearLayout mBackLayout;// 返回按钮
	private TextView mTitlebarText;// 标题栏文本
	private ImageView mRightBtn;// 右按钮
	private TextView mRightText;// 右侧文本

	/**
	 * Every constructor calls init. This one passes no attributes, so the defaults apply.
	 */
	public CommonTitleBar(Context context) {
		super(context);
		init(context, null);
	}


	/**
	 * 提供相关的属性，先声明属性，再设值
	 * 
	 * @param context
	 * @param attrs
	 */
	public CommonTitleBar(Context context, AttributeSet attrs) {
		// Used when the bar is declared in XML, so the custom attributes written there are read.
		super(context, attrs);
		init(context, attrs);
	}

	public CommonTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * 初始化，加入了动态加载xml
	 * 
	 * @param context
	 * @param attrs
	 */
	private void init(Context context, AttributeSet attrs) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's views as children of this bar, which
		// is why findViewById below can find them.
		mInflater.inflate(R.layout.common_title_bar, this);

		/**
		 * 获得我们所定义的自定义样式属性
		 */
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CommonTitleBar);
		// The integers go straight to setVisibility (0 visible, 4 invisible, 8 gone), so both
		// right views are hidden unless the XML says otherwise.
		int rightBtnVisible = a.getInteger(R.styleable.CommonTitleBar_rightBtnVisibility, View.GONE);
		int rightTextVisible = a.getInteger(R.styleable.CommonTitleBar_rightTextVisibility, View.GONE);
		Drawable rightBtnBackground = a.getDrawable(R.styleable.CommonTitleBar_rightBtnBackground);
		Drawable rightBtnDrawable = a.getDrawable(R.styleable.CommonTitleBar_rightBtnDrawable);
		// Every value is read before recycling, since a recycled TypedArray can't be used again.
		a.recycle();		//释放TypedArray

		mBackLayout = (LinearLayout) findViewById(R.id.layout_common_back);
		mTitlebarText = (TextView) findViewById(R.id.tv_common_title_bar_text);
		mRightBtn = (ImageView) findViewById(R.id.iv_common_right);
		mRightBtn.setVisibility(rightBtnVisible);
		mRightText = (TextView) findViewById(R.id.tv_common_right);
		mRightText.setVisibility(rightTextVisible);
		
		// Drawables are applied only when the XML supplies them, so otherwise the image and
		// background from the inflated layout stay in place.
		if(rightBtnDrawable != null){
			mRightBtn.setImageDrawable(rightBtnDrawable);
		}
		if(rightBtnBackground != null){
			mRightBtn.setBackgroundDrawable(rightBtnBackground);
		}
	}

	public LinearLayout getBackBtn() {
		return mBackLayout;
	}

	/**
	 * The back area has no click handling until a listener is set here.
	 */
	public void setBackLayoutOnClickListener(View.OnClickListener clickListener) {
		mBackLayout.setOnClickListener(clickListener);
	}
	
	public TextView getTitlebar() {
		return mTitlebarText;
	}
	
	public void setTitlebarText(int resid) {
		mTitlebarText.setText(resid);
	}


	public void setTitlebarText(CharSequence text) {
		mTitlebarText.setText(text);
	}
	
	
	public TextView getRightText() {
		return mRightText;
	}
	
	public void setRightText(int resid) {
		mRightText.setText(resid);
	}


	public void setRightText(CharSequence text) {
		mRightText.setText(text);
	}
	
	
	public ImageView getRightBtn() {
		return mRightBtn;
	}

	/**
	 * Takes View.VISIBLE, INVISIBLE or GONE and overrides the value read from XML.
	 */
	public void setRightBtnVisibility(int visibility) {
		mRightBtn.setVisibility(visibility);
	}		
	
	public void setRightBtnOnClickListener(View.OnClickListener clickListener) {
		mRightBtn.setOnClickListener(clickListener);
	}	

}
