/*
 * Shows one gift's detail screen, loaded by a task for the GiftId taken from the launching intent:
 * text fields, an HTML description, a looping image banner with dot indicator, and either the
 * exchange button or the arrival-remind layout depending on remaining stock. The favorite and
 * remind buttons send a user whose stored id is "0" to LoginActivity; otherwise they start tasks
 * whose success flips IsAttention or IsArrivalRemind and refreshes the matching button. When there
 * is more than one image, mUIHandler advances the banner every 4000 ms, and
 * BannerOnPageChangeListener maps virtual pager positions back to dots. A receiver registered in
 * onCreate and unregistered in onDestroy finishes the screen on a close action or an
 * exchange-success action.
 */
package cn.telnolio.telnolio.ui.gift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.additional.Additional;
import cn.telnolio.telnolio.model.object.gift.GiftImage;
import cn.telnolio.telnolio.task.api.gift.GetGiftDetailTask;
import cn.telnolio.telnolio.task.api.gift.PostGiftArrivalRemindTask;
import cn.telnolio.telnolio.task.api.user.DeleteCancelGiftAttentionTask;
import cn.telnolio.telnolio.task.api.user.PostCreatGiftAttentionTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.base.BaseActivity;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.mine.user.LoginActivity;
import cn.telnolio.telnolio.util.common.GLOBAL;
import cn.telnolio.telnolio.util.common.UI;
import cn.telnolio.telnolio.util.common.UTIL;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

public class GiftDetailActivity extends BaseActivity {

	private CommonTitleBar mTitlebar;
	private ViewPager vp_banner;
	private LinearLayout vp_banner_indexLayout;
	private RelativeLayout exchange_button_layout;
	private RelativeLayout gift_arrival_remind_layout;
	private LinearLayout footer_dummy_layout;
	private RelativeLayout tab_content;
	private LinearLayout masklayout;
	private TextView tv_buy_count;
	private TextView tv_describe;
	private ImageView iv_favorite;
	private ImageView tv_arrival_remind_btn;
	private TextView tv_title;
	private TextView tv_price;
	private TextView tv_surplus;

	/**
	 * Message code for mUIHandler's banner auto-advance loop; it is also the code onDestroy
	 * removes.
	 */
	private final int UI_EVENT_NEXT_BANNER = 0x01;
	/**
	 * Number of banner images. The dot indicator and auto-advance timer index modulo this value.
	 */
	private int mBannerPageCount = 0;

	/**
	 * Read from the "GiftId" intent extra, sent with every task, and forwarded to
	 * GiftExchangeConfirmActivity.
	 */
	private String GiftId;

	/**
	 * Mirrors the server's attention flag for this gift; it decides whether a favorite tap cancels
	 * or creates attention, and it picks the icon in setGiftAttentionStatus.
	 */
	private boolean IsAttention = false;
	/**
	 * While true, a tap on the remind button sends no request.
	 */
	private boolean IsArrivalRemind = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_gift_detail);
		// Stays false while this screen exists; onDestroy sets it back to true.
		GLOBAL.GIFT_DETAIL_ACTIVITY_DESTROYED = false;
		mContext = this;
		AQ = new AQuery(mContext);
		// The receiver is registered here and unregistered in onDestroy, so the two calls must
		// stay paired.
		mCommonReceiver = new CommonReceiver();
		mCommonReceiver.register();
		// Order matters: initListener attaches to views that initUI looks up, and initData runs
		// last because its task callbacks write to those views.
		initUI();
		initListener();
		initData();
	}

	private void initUI() {
		mTitlebar = (CommonTitleBar) findViewById(R.id.gift_detail_titlebar);
		mTitlebar.setTitlebarText(R.string.titlebar_gift_detail);
		vp_banner_indexLayout = (LinearLayout) findViewById(R.id.vp_banner_indexLayout);
		exchange_button_layout = (RelativeLayout) findViewById(R.id.exchange_button_layout);
		gift_arrival_remind_layout = (RelativeLayout) findViewById(R.id.gift_arrival_remind_layout);
		vp_banner = (ViewPager) findViewById(R.id.vp_banner);
		tab_content = (RelativeLayout) findViewById(R.id.tab_content);
		masklayout = (LinearLayout) findViewById(R.id.masklayout);
		footer_dummy_layout = (LinearLayout) findViewById(R.id.footer_dummy_layout);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_surplus = (TextView) findViewById(R.id.tv_surplus);
		tv_buy_count = (TextView) findViewById(R.id.tv_buy_count);
		tv_describe = (TextView) findViewById(R.id.tv_describe);
		tv_arrival_remind_btn = (ImageView) findViewById(R.id.tv_arrival_remind_btn);
		iv_favorite = (ImageView) findViewById(R.id.iv_favorite);
		// These stay hidden until the detail loads; tab_content becomes visible only after a
		// successful response.
		exchange_button_layout.setVisibility(View.GONE);
		gift_arrival_remind_layout.setVisibility(View.GONE);
		tab_content.setVisibility(View.GONE);
		masklayout.setVisibility(View.GONE);
	}

	private void initData() {
		// If reading the extra throws, GiftId falls back to "", and the detail request is still
		// sent.
		try {
			GiftId = getIntent().getStringExtra("GiftId");
		} catch (Exception e) {
			GiftId = "";
		}
		GetGiftDetailInfoTask();
	}

	private void initListener() {
		/* Titlebar Listener */
		mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				activityRightOut();
			}
		});
		exchange_button_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent itent = null;
				// A stored user id of "0" is treated as not logged in, so the user goes to login
				// instead of the exchange confirmation.
				if (DBSP.loadUserIdSpData(mContext).equals("0")) {
					itent = new Intent(GiftDetailActivity.this,
							LoginActivity.class);
				} else {
					itent = new Intent(GiftDetailActivity.this,
							GiftExchangeConfirmActivity.class);
					itent.putExtra("GiftId", GiftId);
				}
				startActivity(itent);
				activityLeftIn();
			}
		});
		iv_favorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DBSP.loadUserIdSpData(mContext).equals("0")) {
					Intent itent = new Intent(GiftDetailActivity.this,
							LoginActivity.class);
					startActivity(itent);
					activityLeftIn();
				} else {
					if (IsAttention) {
						CancelGiftAttentionTask();
					} else {
						CreateGiftAttentionTask();
					}
				}
			}
		});
		tv_arrival_remind_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DBSP.loadUserIdSpData(mContext).equals("0")) {
					Intent itent = new Intent(GiftDetailActivity.this,
							LoginActivity.class);
					startActivity(itent);
					activityLeftIn();
				} else {
					// The request is sent only while IsArrivalRemind is false.
					if (!IsArrivalRemind)
						PostGiftArrivalRemindTask();
				}
			}
		});
	}

	private void GetGiftDetailInfoTask() {
		GetGiftDetailTask listTask = new GetGiftDetailTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
						// The mask covers the screen during loading; both onSuccess and onFailed
						// hide it again.
						masklayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,
							List<Additional> result) {
						try {
							// A null or empty result shows the generic data-failure toast and
							// leaves the layouts hidden.
							if (result == null || result.size() == 0) {
								UTIL.showToast(
										GiftDetailActivity.this,
										dmw,
										dmh,
										mContext.getString(R.string.err_get_data_failed));
							} else {
								// Only the first element's isSuccess, message and GiftDetail are
								// read, but the whole list is copied into
								// GLOBAL.GIFT_ADDITIONAL_LIST, replacing what it held.
								if (result.get(0).isSuccess) {
									GLOBAL.GIFT_ADDITIONAL_LIST.clear();
									GLOBAL.GIFT_ADDITIONAL_LIST.addAll(result);
									/******* Exchange & Arrival Remind ********/
									if (result.get(0).GiftDetail.SurplusTotalNumber > 0) {
										// With stock above zero the exchange button shows and the
										// remind layout hides; at zero the reverse holds.
										exchange_button_layout
												.setVisibility(View.VISIBLE);
										gift_arrival_remind_layout
												.setVisibility(View.GONE);
										IsArrivalRemind = true;
									} else {
										exchange_button_layout
												.setVisibility(View.GONE);
										gift_arrival_remind_layout
												.setVisibility(View.VISIBLE);
										IsArrivalRemind = false;
									}
									/*** Set Gift Detail Info Textviews ***/
									tv_title.setText(result.get(0).GiftDetail.ShortTitle);
									// MemberPrice is parsed as a float and truncated by the int
									// cast, so "12.8" is displayed as 12.
									tv_price.setText(getString(R.string.txt_midou)+":"+ (int)Float.parseFloat(result.get(0).GiftDetail.MemberPrice));
									tv_surplus.setText("还剩"+result.get(0).GiftDetail.SurplusTotalNumber+"件");
							        // The exchanged count is TotalNumber minus SurplusTotalNumber;
							        // for example 100 total with 37 left shows 63.
							        tv_buy_count.setText("已兑换"+(Integer.parseInt(result.get(0).GiftDetail.TotalNumber)-result.get(0).GiftDetail.SurplusTotalNumber)+"件");
							        // Line breaks and tabs are stripped, and a <p> is appended
							        // after each </li> and </tr>, so list items and table rows
							        // still end in a paragraph break when Html.fromHtml renders
							        // the text.
							        String describe = result.get(0).GiftDetail.Describe.replaceAll("\r\n", "").replaceAll("\t", "").replaceAll("</li>", "</li>"+"<p>").replaceAll("</tr>", "</tr>"+"<p>");
									tv_describe.setText(Html.fromHtml(describe));
									IsAttention = result.get(0).GiftDetail.IsAttention;
									setGiftAttentionStatus();
									List<GiftImage> dataList = result.get(0).GiftDetail.GiftImages;
									// Shared count that getCount, the page listener and the
									// auto-advance handler all read.
									mBannerPageCount = dataList.size();
									if (mBannerPageCount > 0) {
										// Two images get a second copy of each view so adjacent pages never share one.
										ImageView[] mViewPagerImgArray = new ImageView[mBannerPageCount == 2 ? 4 : mBannerPageCount];
										/** Intial indexLayout **/
										ImageView[] mPageArray = null;
										// Old dots are removed first, so a reload does not add a
										// second row of indicators.
										vp_banner_indexLayout.removeAllViews();
										if (mBannerPageCount > 0) {
											mPageArray = new ImageView[mBannerPageCount];
											for (int i = 0; i < mBannerPageCount; i++) {
												mPageArray[i] = new ImageView(
														mContext);
												mPageArray[i]
														.setImageDrawable(getResources()
																.getDrawable(
																		R.drawable.page));
												mPageArray[i].setLayoutParams(UI
														.getLinearLayoutPararmWHLT(
																dmw, dmh, 10, 10, 5, 0));
												vp_banner_indexLayout
														.addView(mPageArray[i]);
											}
											// The first dot starts as current because the pager
											// opens at item 0.
											mPageArray[0]
													.setImageDrawable(getResources()
															.getDrawable(
																	R.drawable.page_now));
										}
										/** Initial ViewPager **/
										LayoutInflater mLi = LayoutInflater
												.from(mContext);
										// One banner view is inflated per array slot: 1 image
										// gives 1 view, 2 images give 4, and 3 images give 3.
										final View[] storeViews = new View[mViewPagerImgArray.length];
										for (int i = 0; i < storeViews.length; i++) {
											storeViews[i] = mLi
													.inflate(
															R.layout.gift_detail_banner_item,
															null);
											mViewPagerImgArray[i] = (ImageView) storeViews[i]
													.findViewById(R.id.iv_photo);
											// i % mBannerPageCount maps each copy back to its
											// image; with 2 images, views 0 to 3 show images 0, 1,
											// 0, 1.
											AQ.id(mViewPagerImgArray[i]).image(
													dataList.get(i % mBannerPageCount).Image, true,
													true);
											mViewPagerImgArray[i].setTag(dataList
													.get(i % mBannerPageCount));
											mViewPagerImgArray[i]
													.setOnClickListener(new View.OnClickListener() {
														@Override
														public void onClick(
																View view) {
														}
													});
										}
										final ArrayList<View> views = new ArrayList<View>();
										for (int i = 0; i < storeViews.length; i++) {
											views.add(storeViews[i]);
										}
										PagerAdapter mPagerAdapter = new PagerAdapter() {
											@Override
											public boolean isViewFromObject(
													View arg0, Object arg1) {
												return arg0 == arg1;
											}

											@Override
											public int getCount() {
												// With more than one image, the pager reports
												// Integer.MAX_VALUE pages so swiping keeps looping
												// over the reused views. A single image gives
												// exactly one page.
												return mBannerPageCount > 1 ? Integer.MAX_VALUE: mBannerPageCount;
											}

											// Views are never removed here; instantiateItem
											// detaches a reused view itself before adding it
											// again.
											@Override
											public void destroyItem(View arg0,int arg1, Object arg2) {
											}

											@Override
											public Object instantiateItem(View arg0,int arg1) {
												// Only views.size() views exist and are reused
												// for every position. One still attached is
												// detached first, because a view cannot be
												// added to a second parent.
												if (views.get(arg1 % views.size()).getParent() != null) {
													((ViewPager) arg0)
															.removeView(views
																	.get(arg1
																			% views.size()));
												}
												((ViewPager) arg0)
														.addView(
																views.get(arg1
																		% views.size()),
																0);
												return views.get(arg1
														% views.size());
											}
										};
										vp_banner.setAdapter(mPagerAdapter);
										if (mBannerPageCount == 0) {
											vp_banner_indexLayout
													.setVisibility(View.INVISIBLE);
										}
										// The dot listener and the timer are set up only when
										// there is more than one image to cycle through.
										if (mBannerPageCount > 1) {
											vp_banner
													.setOnPageChangeListener(new BannerOnPageChangeListener(
															mPageArray));
											// This schedules the first advance; after that, the
											// handler reschedules itself.
											mUIHandler.sendEmptyMessageDelayed(
													UI_EVENT_NEXT_BANNER, 4000);
										}
									} else {
										vp_banner_indexLayout.removeAllViews();
									}
						            tab_content.setVisibility(View.VISIBLE);
								} else {
									UTIL.showToast(GiftDetailActivity.this, dmw, dmh,result.get(0).message);
								}
							}
						} catch (Exception e) {
						}
						// Runs after the try/catch, so the mask hides even if parsing a field
						// threw partway through and left later fields unset.
						masklayout.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onFailed(AsyncTask<?, ?, ?> task, Throwable cause,String info) {
						masklayout.setVisibility(View.INVISIBLE);
						UTIL.showToast(
								GiftDetailActivity.this,
								dmw,
								dmh,
								mContext.getString(R.string.err_get_data_failed));
					}
				});
		// The detail request carries mDB, the context, GiftId and the stored user id.
		listTask.start(mDB, mContext,GiftId,DBSP.loadUserIdSpData(mContext));
	}

	/**
	 * On a successful response IsAttention becomes true and the icon switches to the pressed
	 * drawable; an empty result, an unsuccessful result or a failure leaves both unchanged and
	 * shows nothing.
	 */
	private void CreateGiftAttentionTask() {
		PostCreatGiftAttentionTask listTask = new PostCreatGiftAttentionTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,List<Additional> result) {
						try {
							if (result == null|| result.size() == 0) {
							} else {
								if (result.get(0).isSuccess) {
									IsAttention = true;
									setGiftAttentionStatus();
								} else {
								}
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task,Throwable cause, String info) {
					}
				});
		// This task takes GiftId before the user id; the remind task below takes them in the
		// opposite order.
		listTask.start(mContext, GiftId, DBSP.loadUserIdSpData(mContext));
	}

	/**
	 * Mirror of CreateGiftAttentionTask: success clears IsAttention and restores the normal icon,
	 * and every other outcome is silent.
	 */
	private void CancelGiftAttentionTask() {
		DeleteCancelGiftAttentionTask listTask = new DeleteCancelGiftAttentionTask(
				new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,List<Additional> result) {
						try {
							if (result == null|| result.size() == 0) {
							} else {
								if (result.get(0).isSuccess) {
									IsAttention = false;
									setGiftAttentionStatus();
								} else {
								}
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task,Throwable cause, String info) {
					}
				});
		listTask.start(mContext, GiftId, DBSP.loadUserIdSpData(mContext));
	}

	/**
	 * Success marks the gift as reminded, disables the remind button and shows the server's
	 * message. An unsuccessful result also shows the server's message, while an empty result or a
	 * failure shows the connection-error toast.
	 */
	private void PostGiftArrivalRemindTask() {
		PostGiftArrivalRemindTask listTask = new PostGiftArrivalRemindTask(new AsyncTaskDelegate<List<Additional>>() {
					@Override
					public void willStart(AsyncTask<?, ?, ?> task) {
					}

					@Override
					public void onSuccess(AsyncTask<?, ?, ?> task,List<Additional> result) {
						try {
							if (result == null|| result.size() == 0) {
								UTIL.showToast(GiftDetailActivity.this,
										dmw,
										dmh,
										mContext.getString(R.string.err_connect_server_failed));
							} else {
								if (result.get(0).isSuccess) {
									IsArrivalRemind = true;
									setGiftArrivalRemindStatus();
									UTIL.showToast(GiftDetailActivity.this, dmw,dmh,result.get(0).message);
								} else {
									UTIL.showToast(GiftDetailActivity.this,dmw,dmh,result.get(0).message);
								}
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailed(AsyncTask<?, ?, ?> task,Throwable cause, String info) {
						UTIL.showToast(
								GiftDetailActivity.this,
								dmw,
								dmh,
								mContext.getString(R.string.err_connect_server_failed));
					}
				});
		// The user id comes before GiftId here, unlike the two attention tasks.
		listTask.start(mContext, DBSP.loadUserIdSpData(mContext), GiftId);
	}

	/**
	 * Called only after a successful remind post; it enables the button while IsArrivalRemind is
	 * false and disables it once true.
	 */
	private void setGiftArrivalRemindStatus() {
		if (IsArrivalRemind) {
			tv_arrival_remind_btn.setEnabled(false);
		} else {
			tv_arrival_remind_btn.setEnabled(true);
		}
	}

	private void setGiftAttentionStatus() {
		if (IsAttention) {
			iv_favorite.setImageResource(R.drawable.ic_cinema_favorite_press);
		} else {
			iv_favorite.setImageResource(R.drawable.ic_cinema_favorite_normal);
		}
	}

	/**
	 * Each UI_EVENT_NEXT_BANNER message moves the pager one page forward and, while more than one
	 * image exists, posts the next message 4000 ms later. onDestroy removes any pending message,
	 * which ends the loop.
	 */
	Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UI_EVENT_NEXT_BANNER:
				try{
					// The guard stops the increment from going past the last virtual position.
					if (vp_banner.getCurrentItem() < Integer.MAX_VALUE) {
						vp_banner.setCurrentItem(vp_banner.getCurrentItem() + 1);
					}
				}catch(Exception e){}
				if (mBannerPageCount > 1) {
					mUIHandler.sendEmptyMessageDelayed(UI_EVENT_NEXT_BANNER,4000);
				}
				break;
			}
		};
	};

	/**
	 * Holds the dot views built for the current gift and highlights the one matching the selected
	 * page.
	 */
	public class BannerOnPageChangeListener implements
			ViewPager.OnPageChangeListener {
		private ImageView[] mPageArray;

		public BannerOnPageChangeListener(ImageView[] aPageArray) {
			this.mPageArray = aPageArray;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pos) {
			// Virtual positions fold back onto dots; for example, position 7 with 3 images
			// highlights dot 1. It is registered only when mBannerPageCount is above 1, so the
			// modulo never divides by zero.
			int i = pos % mBannerPageCount;
			for (int index = 0; index < mBannerPageCount; index++) {
				if (i == index) {
					mPageArray[index]
							.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				} else {
					mPageArray[index].setImageDrawable(getResources().getDrawable(R.drawable.page));
				}
			}
		}
	}

	private CommonReceiver mCommonReceiver;

	/**
	 * Listens for the two app-wide actions added in register; either one closes this screen.
	 */
	private class CommonReceiver extends BroadcastReceiver {
		public void register() {
			IntentFilter fileter = new IntentFilter();
			fileter.addAction("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION");
			fileter.addAction("cn.telnolio.telnolio.action.GIFT_EXCHANGE_SUCCESS_ACTION");
			registerReceiver(this, fileter);
		}

		public void unRegister() {
			unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.telnolio.telnolio.action.ACTIVITY_CLOSE_ACTION")) {
				finish();
			}
			if (intent.getAction().equals("cn.telnolio.telnolio.action.GIFT_EXCHANGE_SUCCESS_ACTION")) {
				finish();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mCommonReceiver.unRegister();
		// Pending banner messages are removed so the handler stops touching the pager after the
		// screen is gone.
		mUIHandler.removeMessages(UI_EVENT_NEXT_BANNER);
		GLOBAL.GIFT_DETAIL_ACTIVITY_DESTROYED = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled here rather than by the superclass: the screen finishes with the
		// right-out transition on key down, and both down and up events are consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				finish();
				activityRightOut();
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

}
