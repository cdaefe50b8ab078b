/*
 * Shows the details of one ticket film: poster, score, director, actors, duration, language,
 * synopsis and a grid of still images. onCreate reads the film from the hosting
 * GiftTicketOnlineActivity, onCreateView builds the views and a two-page ViewPager, and
 * onActivityCreated fills them from that film. The two tab labels and the pager stay in step both
 * ways: tapping a label moves the pager, and a swipe updates the labels through
 * updateTabButtonState. The buy button hands the film number to the activity and then asks it to
 * switch to the cinemas fragment.
 */
package cn.telnolio.telnolio.ui.gift;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketFilm;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.ExpandableTextView;
import cn.telnolio.telnolio.util.others.ImageCacheUtil;

import com.android.volley.toolbox.NetworkImageView;
import com.androidquery.AQuery;

import java.util.ArrayList;

public class GiftTicketFilmDetailFragment extends BaseFragment {
	/**
	 * Host activity, set in onAttach and cleared in onDetach. It supplies the film, handles back
	 * navigation and performs the fragment switch.
	 */
	private GiftTicketOnlineActivity mActivity;
	/**
	 * The single instance handed out by newInstance. onDestroy clears it only when it still points
	 * at the fragment being destroyed.
	 */
	private static GiftTicketFilmDetailFragment mInstance;
	private static final String TAG = GiftTicketFilmDetailFragment.class.getSimpleName();
	private CommonTitleBar mTitleBar;
	private NetworkImageView mFilmPosterImg;
	private TextView mFilmScoreText;
	private TextView mFilmDirectorText;
	private TextView mFilmActorText;
	private TextView mFilmDuringText;
	private TextView mFilmLanguageText;
	private Button mBuyTicketBtn;
	private TextView mFilmBriefText;
	private TextView mFilmStillText;
	private ViewPager mViewPager;
	/**
	 * Pager positions. They must match the order in which initViewPager adds the pages: brief
	 * first, stills second.
	 */
	private static final int TICKET_FILM_BRIEF_TAB_INDEX = 0;
	private static final int TICKET_FILM_STILL_TAB_INDEX = 1;
	private GridView mFilmStillGridView;
	private String[] mStills;
	private TicketFilm mTicketFilm;
	private ExpandableTextView mExpandTextView;
	private ImageCacheUtil mImageCacheUtil;
	private View mFilmBriefView;
	private View mFilmStillView;

	/**
	 * Returns the same fragment on every call after the first until it is destroyed, so its fields
	 * carry over between uses.
	 */
	public static GiftTicketFilmDetailFragment newInstance() {
        if (mInstance == null) 
        	mInstance = new GiftTicketFilmDetailFragment();
        
        return mInstance;
    }
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any host other than GiftTicketOnlineActivity throws ClassCastException here.
        mActivity = (GiftTicketOnlineActivity) activity;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onAttach runs before onCreate, so mActivity is already set. The film is read only here,
		// and every later view uses this value.
		mTicketFilm = (TicketFilm)mActivity.getTicketFilmArgument();
		mImageCacheUtil = ImageCacheUtil.getInstance(mActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gift_ticket_film_detail_fragment, null);
		
		mTitleBar = (CommonTitleBar) view
				.findViewById(R.id.film_detail_titlebar);
		mTitleBar.setBackLayoutOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.onBackPressed();
			}
		});
		mFilmPosterImg = (NetworkImageView) view
				.findViewById(R.id.film_poster);
		mFilmScoreText = (TextView) view
				.findViewById(R.id.film_score);
		mFilmDirectorText = (TextView) view
				.findViewById(R.id.film_director);
		mFilmActorText = (TextView) view
				.findViewById(R.id.film_actor);
		mFilmDuringText = (TextView) view
				.findViewById(R.id.film_during);
		mFilmLanguageText = (TextView) view
				.findViewById(R.id.film_language);
		mBuyTicketBtn = (Button) view.findViewById(R.id.buy_ticket);
		mBuyTicketBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GiftTicketCinemasFragment giftTicketCinemasFragment = GiftTicketCinemasFragment.newInstance();
				// The film number is given to the activity before switchContent runs, so it is in
				// place when the cinemas fragment takes over.
				mActivity.setTicketFilmNoArgument(mTicketFilm.filmNo);
				mActivity.switchContent(GiftTicketFilmDetailFragment.this, giftTicketCinemasFragment);
			}
		});
		
		mFilmBriefText = (TextView) view
				.findViewById(R.id.film_brief);
		mFilmBriefText.setOnClickListener(new TitleClickListener(TICKET_FILM_BRIEF_TAB_INDEX));
		// Marks the brief label selected from the start, to match the pager's initial page 0 set
		// in initViewPager.
		mFilmBriefText.setSelected(true);
		
		mFilmStillText = (TextView) view
				.findViewById(R.id.film_still);
		mFilmStillText.setOnClickListener(new TitleClickListener(TICKET_FILM_STILL_TAB_INDEX));
		
		mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// This must run before the stills block below, because initViewPager is what creates
		// mFilmStillGridView. Without it, setAdapter would throw NullPointerException.
		initViewPager();
		
		mStills = mTicketFilm.still;
		// With no stills (null or zero length), the grid gets no adapter and stays empty. This
		// check also keeps the adapter from calling length on null.
		if(null != mStills && 0 != mStills.length) {
			TicketFilmBriefAdapter mTicketFilmBriefAdapter = new TicketFilmBriefAdapter(mStills);
			mFilmStillGridView.setAdapter(mTicketFilmBriefAdapter);
		}

		return view;
	}

	private void initViewPager(){
		// Builds both pages in code. The order they are added in sets the tab indices.
		ArrayList<View> pageViews = new ArrayList<View>();
		
		LayoutInflater mInflater = LayoutInflater.from(mActivity);
		
		mFilmBriefView = mInflater.inflate(R.layout.gift_ticket_film_brief_page, null);
		mExpandTextView = (ExpandableTextView) mFilmBriefView.findViewById(R.id.expand_text_view);
		mFilmStillView = mInflater.inflate(R.layout.gift_ticket_film_still_page, null);
		mFilmStillGridView = (GridView) mFilmStillView.findViewById(R.id.film_still_gridview);
		
		pageViews.add(mFilmBriefView);
		pageViews.add(mFilmStillView);
		TabPagerAdapter mTicketFilmDetailTabPagerAdapter = new TabPagerAdapter(pageViews);
		mViewPager.setAdapter(mTicketFilmDetailTabPagerAdapter);
		mViewPager.setOnPageChangeListener(new FilmDetailPageChangeListener());
		mViewPager.setCurrentItem(TICKET_FILM_BRIEF_TAB_INDEX);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// NetworkImageView shows the default image while loading and the error image if the load
		// fails. Here both use the same placeholder.
		mFilmPosterImg.setDefaultImageResId(R.drawable.film_detail_thumb_bg);
		mFilmPosterImg.setErrorImageResId(R.drawable.film_detail_thumb_bg);
		String url = mTicketFilm.thumbnail;
		mFilmPosterImg.setImageUrl(url, mImageCacheUtil.getImageLoader());
		mTitleBar.setTitlebarText(mTicketFilm.cName);
		// Score and duration are converted to strings before setText. If an int were passed
		// instead, setText would treat the value as a string resource id.
		mFilmScoreText.setText(String.valueOf(mTicketFilm.score));
		mFilmDirectorText.setText(mTicketFilm.director);
		mFilmActorText.setText(mTicketFilm.actors);
		mFilmDuringText.setText(new StringBuilder().append(mTicketFilm.duration).toString());
		mFilmLanguageText.setText(mTicketFilm.lang);
		mExpandTextView.setText(mTicketFilm.memo);
	}
	
	/**
	 * Only onPageSelected acts, so the labels follow the page after a swipe settles.
	 */
	private class FilmDetailPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			updateTabButtonState(position);
		}
		
	}
	
	/**
	 * For position 0 or 1, exactly one label ends up selected. Any other position deselects both.
	 */
	private void updateTabButtonState(int position) {
		mFilmBriefText.setSelected(TICKET_FILM_BRIEF_TAB_INDEX==position);
    	mFilmStillText.setSelected(TICKET_FILM_STILL_TAB_INDEX==position);
    } 
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();

		// Dropped so the fragment, which the static mInstance can keep alive, holds no reference
		// to the detached activity.
		mActivity = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The identity check stops the destruction of an older instance from clearing a newer one
		// that newInstance has since stored.
		if (mInstance == this)
			mInstance = null;
	}
	
	/**
	 * Feeds the stills grid, one cell per string in the array. Each string is an image address
	 * loaded with AQuery.
	 */
	private class TicketFilmBriefAdapter extends BaseAdapter {
		String[] mTicketStills;
		
		public TicketFilmBriefAdapter(String[] stills) {
			mTicketStills = stills;
		}
		
		@Override
		public int getCount() {
			
			// Only built with a non-null, non-empty array, so length here is safe.
			return mTicketStills.length;
		}

		@Override
		public Object getItem(int position) {
			
			return mTicketStills[position];
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Standard view recycling: a new cell is inflated and its ImageView cached in a
			// ViewHolder tag, and a recycled cell gets that holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mActivity).inflate(R.layout.gift_ticket_film_still_item, null);
				holder.filmStillImg = (ImageView) convertView.findViewById(R.id.iv_film_still);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			if (null != mTicketStills && mTicketStills.length > 0 ) {
				AQuery aquery = new AQuery(convertView);
				// AQuery's image(url, memCache, fileCache, targetWidth, fallbackId) call. It
				// caches in memory and on file, scales the image down to a width of about 100
				// pixels, and uses 0 as fallback, meaning no fallback image.
				aquery.id(holder.filmStillImg).image(mTicketStills[position], true, true, 100, 0);
			}

			return convertView;
		}
		
	}
	
	private final class ViewHolder {
		private ImageView filmStillImg;
	}
	
	/**
	 * Calls updateTabButtonState directly because setCurrentItem on the page already showing fires
	 * no onPageSelected. When the page does change, the second update is harmless.
	 */
	private class TitleClickListener implements View.OnClickListener {
		private int index = 0;
	    
		public TitleClickListener(int tabIndex) {
	        index = tabIndex;
	    }
		
	    public void onClick(View v) {
	        mViewPager.setCurrentItem(index);
	        updateTabButtonState(index);
	    } 
	} 
}
