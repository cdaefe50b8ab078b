/*
 * Measures in up to two passes after the text or state changes: first with no line limit to count
 * lines, then again after showing the button and, if collapsed, limiting the lines. setText resets
 * to collapsed and onClick flips the state, and both mark the next measure for this check. Later
 * measures reuse the limit already set.
 */
package cn.telnolio.telnolio.ui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;

/**
 * Vertical layout holding a TextView (expandable_text) and an ImageButton (expand_collapse). Text
 * longer than maxCollapsedLines is cut to that many lines and the button, shown only then,
 * toggles between the cut and the full text.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
	private final int mMaxCollapsedLines;
	private final Drawable mExpandDrawable, mCollapseDrawable;
	private TextView mTv;
	private ImageButton mButton;
	private boolean mCollapsed = true;
	private boolean mRelayout = true; // 文字或折叠状态变了，下次测量重新判断行数

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
		mMaxCollapsedLines = a.getInt(R.styleable.ExpandableTextView_maxCollapsedLines, 4);
		Drawable expand = a.getDrawable(R.styleable.ExpandableTextView_expandDrawable);
		Drawable collapse = a.getDrawable(R.styleable.ExpandableTextView_collapseDrawable);
		a.recycle();
		mExpandDrawable = expand != null ? expand : getResources().getDrawable(android.R.drawable.arrow_down_float);
		mCollapseDrawable = collapse != null ? collapse : getResources().getDrawable(android.R.drawable.arrow_up_float);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Both children must exist in the inflated layout under these ids, and setText works only
		// after inflation, since it uses them.
		mTv = (TextView) findViewById(R.id.expandable_text);
		mButton = (ImageButton) findViewById(R.id.expand_collapse);
		mButton.setOnClickListener(this);
		mButton.setImageDrawable(mExpandDrawable);
	}

	public void setText(CharSequence text) {
		mCollapsed = true;
		mButton.setImageDrawable(mExpandDrawable);
		mTv.setText(text);
		mRelayout = true;
	}

	@Override
	public void onClick(View v) {
		mCollapsed = !mCollapsed;
		mButton.setImageDrawable(mCollapsed ? mExpandDrawable : mCollapseDrawable);
		mRelayout = true;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mRelayout) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		mRelayout = false;
		// 先不限行数测量；超过 maxCollapsedLines 行才显示按钮，折叠时再按限行重新测量
		mTv.setMaxLines(Integer.MAX_VALUE);
		mButton.setVisibility(View.GONE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Text that fits keeps the button hidden and the first measure stands, for example 3 lines
		// under the default limit of 4.
		if (mTv.getLineCount() <= mMaxCollapsedLines) {
			return;
		}
		mButton.setVisibility(View.VISIBLE);
		if (mCollapsed) {
			mTv.setMaxLines(mMaxCollapsedLines);
		}
		// Measured again because the button's visibility, and maybe the line limit, changed: 6
		// lines collapsed shows 4 lines plus the button, and expanded shows all 6 plus the button.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
