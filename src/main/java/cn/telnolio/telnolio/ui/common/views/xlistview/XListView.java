/*
 * Turns finger movement in onTouchEvent into the header content's height or the footer's bottom
 * padding, both damped by OFFSET_RADIO. On release, a header pulled past mHeaderHeight starts a
 * refresh and a footer pulled past PULL_LOAD_MORE_DELTA starts a load; otherwise both spring back.
 * mRefreshing and mLoading block new pulls until the caller ends the work with stopRefresh or
 * stopLoadMore. setHeaderHeight and setFooterPull are the only places that resize these views and
 * choose the hint text and progress visibility.
 */
package cn.telnolio.telnolio.ui.common.views.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.telnolio.telnolio.R;

/**
 * ListView with a pull-to-refresh header and a load-more footer. The header is added once here,
 * so callers subtract one header from click positions; the footer is added while load-more is
 * enabled. Pulling the header past its full height and releasing calls onRefresh; a tap on the
 * footer, or pulling up past the end of the list, calls onLoadMore.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float OFFSET_RADIO = 1.8f; // 拖动阻尼
	private static final int PULL_LOAD_MORE_DELTA = 50; // 上拉超过此距离(px)松开即加载更多

	private IXListViewListener mListener;
	/**
	 * -1 marks that no gesture is under way, so a MOVE that arrives without a DOWN first moves
	 * nothing.
	 */
	private float mLastY = -1;
	private final int mHeaderHeight;
	private final LinearLayout mHeaderContent;
	private final TextView mHeaderHint, mHeaderTime;
	private final ProgressBar mHeaderProgress;
	private final View mFooterView, mFooterContent;
	private final TextView mFooterHint;
	private final ProgressBar mFooterProgress;
	private boolean mEnablePullRefresh = true, mEnablePullLoad, mRefreshing, mLoading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = (LinearLayout) header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		// 60dp in pixels, for example 120px at density 2; the header must be pulled past this
		// height to refresh.
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			stopRefresh();
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// The count check keeps the footer from being added twice when load-more is enabled again;
		// in both cases the loading state is cleared.
		if (enable && getFooterViewsCount() == 0) {
			addFooterView(mFooterView, null, false);
		} else if (!enable) {
			removeFooterView(mFooterView);
		}
		stopLoadMore();
	}

	public void stopRefresh() {
		mRefreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mLoading = false;
		setFooterPull(0);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Dividing by 1.8 damps the drag: a 90px finger move changes the header by 50px, so a
			// 120px header needs more than 216px of travel to arm a refresh.
			float deltaY = mLastY == -1 ? 0 : (ev.getRawY() - mLastY) / OFFSET_RADIO;
			mLastY = ev.getRawY();
			int visible = mHeaderContent.getLayoutParams().height;
			if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
					&& (visible > 0 || deltaY > 0)) {
				setHeaderHeight((int) (visible + deltaY));
				setSelection(0);
			} else if (mEnablePullLoad && !mLoading && getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getPaddingBottom() > 0 || deltaY < 0)) {
				// Pulling up gives a negative deltaY, so subtracting it grows the padding.
				setFooterPull((int) (mFooterView.getPaddingBottom() - deltaY));
			}
			break;
		case MotionEvent.ACTION_UP:
		// A cancelled gesture counts as a release and can still start a refresh or a load.
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (!mRefreshing && mHeaderContent.getLayoutParams().height > mHeaderHeight) {
				startRefresh();
			} else if (!mRefreshing) {
				setHeaderHeight(0);
			}
			if (mFooterView.getPaddingBottom() > PULL_LOAD_MORE_DELTA) {
				startLoadMore();
			} else if (!mLoading) {
				setFooterPull(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		mRefreshing = true;
		// The header stays open at exactly its full height, with the progress bar, until
		// stopRefresh.
		setHeaderHeight(mHeaderHeight);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// This guard covers footer taps as well as pulls, so repeated taps start only one load.
		if (!mEnablePullLoad || mLoading) {
			return;
		}
		mLoading = true;
		setFooterPull(0);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	/** 设置头部可见高度，并按状态显示提示：下拉刷新 / 松开刷新数据 / 正在加载... */
	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Negative heights from upward drags clamp to 0; mRefreshing must be set before the call,
		// since it picks the hint.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
		mHeaderProgress.setVisibility(mRefreshing ? View.VISIBLE : View.GONE);
		mHeaderHint.setText(mRefreshing ? R.string.xlistview_header_hint_loading
				: height > mHeaderHeight ? R.string.xlistview_header_hint_ready
				: R.string.xlistview_header_hint_normal);
	}

	/** 设置底部上拉距离，并按状态显示提示：查看更多 / 松开载入更多 / 正在加载... */
	private void setFooterPull(int pull) {
		mFooterView.setPadding(0, 0, 0, Math.max(pull, 0));
		mFooterProgress.setVisibility(mLoading ? View.VISIBLE : View.GONE);
		mFooterHint.setText(mLoading ? R.string.xlistview_header_hint_loading
				: pull > PULL_LOAD_MORE_DELTA ? R.string.xlistview_footer_hint_ready
				: R.string.xlistview_footer_hint_normal);
	}
}
