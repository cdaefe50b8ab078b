/*
 * Supplies an Android list or gallery with gift-ticket rows, drawing every row with one of five
 * layouts picked by the type fixed in the constructor: hot films, showing films, coming films,
 * cinemas or common tickets. Callers push new items through updateData and the user's position
 * through updateLatlng. getView then casts each item to the film, cinema or ticket class its
 * layout expects and binds it through a ViewHolder kept in the row's tag. Cinema rows show their
 * distance from the last stored position. The film buttons pass the film number to the hosting
 * activity before switching its fragments.
 */
package cn.telnolio.telnolio.ui.gift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.model.object.gift_ticket.CommonTicket;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketCinema;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketFilm;
import cn.telnolio.telnolio.util.others.CommonUtil;
import cn.telnolio.telnolio.util.others.ImageCacheUtil;
import cn.telnolio.telnolio.util.others.TicketUtil;

import com.android.volley.toolbox.NetworkImageView;
import com.androidquery.AQuery;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class GiftTicketOnlineAdapter extends BaseAdapter {

	private static final String TAG = "GiftTicketOnlineAdapter";
	private LayoutInflater mInflater;
	/**
	 * The constructor replaces this with the caller's own list, so updateData later clears and
	 * refills that same list object.
	 */
	private ArrayList<Object> mObjectList = new ArrayList<Object>();
	private Context mContext;
	/**
	 * Must equal one of the TicketUtil constants handled in getView; any other value binds nothing
	 * and returns convertView as passed, which may be null.
	 */
	private int mType;
	private ImageCacheUtil mImageCacheUtil;
	/**
	 * Holds the row being bound; every case in getView assigns it before use, so it carries
	 * nothing from one row to the next.
	 */
	ViewHolder holder = null;
	
	// LBS
    private double mCurrentLatitude, mCurrentLongitude;
    
	/**
	 * When showing or coming films are listed, the context must be a GiftTicketOnlineActivity,
	 * because their button handlers cast it to that class.
	 */
	public GiftTicketOnlineAdapter(Context context, int type, ArrayList<Object> o) {
		mInflater = LayoutInflater.from(context);
		mType = type;
		mObjectList = o;
		mContext = context;
		mImageCacheUtil = ImageCacheUtil.getInstance(context);
	}
	
	/**
     * 更新用户当前的坐标
     * 
     * @param latitude
     * @param longitude
     */
    public void updateLatlng(double latitude, double longitude) {
            // The values are only stored. Rows already on screen keep their old distance until
            // they are redrawn, for example after updateData. Before the first call both values
            // are 0.0.
            mCurrentLatitude = latitude;
            mCurrentLongitude = longitude;
    }
    
	public void updateData(ArrayList<Object> o) {
		// o is copied first, as it may be this adapter's own list
		ArrayList<Object> data = new ArrayList<Object>(o);
		// The list is cleared and refilled in place, so a list handed to the constructor also
		// receives the new items.
		mObjectList.clear();
		mObjectList.addAll(data);
		// Makes the attached view query getCount and getView again, so this must run on the UI
		// thread.
		GiftTicketOnlineAdapter.this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mObjectList.size();
	}

	
	@Override
	public Object getItem(int pos) {
		return mObjectList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Positions serve as ids, so an item's id shifts when items before it are added or
		// removed.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		// Each case inflates its layout once for a new row and caches the child views in a
		// ViewHolder tag. It then reuses that holder when the view recycles a row.
		switch (mType) {
			case TicketUtil.TYPE_HOTFILMS :
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.gift_ticket_online_gallery_item, null);
					holder.movieThumb = (ImageView) convertView.findViewById(R.id.movie_thumb);
					holder.newTag = (ImageView) convertView.findViewById(R.id.new_tag);
					holder.filmNameText = (TextView) convertView.findViewById(R.id.tv_film_name);
					holder.filmScoreText = (TextView) convertView.findViewById(R.id.tv_film_score);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				TicketFilm ticketFilm = (TicketFilm) mObjectList.get(pos);
				AQuery aq = new AQuery(convertView);
				// AQuery loads the thumbnail with memory and file caching, scaled to a target
				// width of 180, with 0 meaning no fallback image.
				aq.id(holder.movieThumb).image(ticketFilm.thumbnail, true, true, 180, 0);
				holder.filmNameText.setText(ticketFilm.cName);
				holder.filmScoreText.setText(String.valueOf(ticketFilm.score));
				
				// films within a week of their first date get the "new" tag
				long current = System.currentTimeMillis();
		        long firstDate = CommonUtil.dateToMs(ticketFilm.firstDate);
		        // Math.abs makes the window work both ways. A first date three days before or
		        // after now gives 259,200,000 ms, below the 604,800,000 ms week, so the tag shows.
		        long diff = Math.abs(current - firstDate);
		        if (diff < 0 || diff > 86400 * 1000 * 7) {
		        	holder.newTag.setVisibility(View.GONE);
		        } else {
		        	holder.newTag.setVisibility(View.VISIBLE);
		        }
				break;
			case TicketUtil.TYPE_SHOWINGFILMS :
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.gift_ticket_showing_films_item, null);
					holder.showingFilmThumb = (NetworkImageView) convertView.findViewById(R.id.img_showing_film_thumb);
					holder.showingFilmName = (TextView) convertView.findViewById(R.id.tv_showing_film_name);
					holder.showingFilmScore = (TextView) convertView.findViewById(R.id.tv_showing_film_score);
					holder.showingFilmMemo = (TextView) convertView.findViewById(R.id.tv_showing_film_memo);
					holder.showingFilmDuration = (TextView) convertView.findViewById(R.id.tv_showing_film_duration);
					holder.showingFilmExchangeBtn = (Button) convertView.findViewById(R.id.btn_showing_film_exchange_ticket);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				if (mObjectList != null && mObjectList.size() > 0) {
					final TicketFilm showingFilm = (TicketFilm) mObjectList.get(pos);
					holder.showingFilmThumb.setDefaultImageResId(R.drawable.list_film_thumb_bg);
					holder.showingFilmThumb.setErrorImageResId(R.drawable.list_film_thumb_bg);
					final String url = showingFilm.thumbnail;
					// Volley shows the default image while loading and the error image on failure.
					// Calling setImageUrl on a recycled view replaces that view's earlier request.
					holder.showingFilmThumb.setImageUrl(url, mImageCacheUtil.getImageLoader());
					holder.showingFilmName.setText(showingFilm.cName);
					holder.showingFilmScore.setText(String.valueOf(showingFilm.score));
					holder.showingFilmMemo.setText(showingFilm.memo);
					holder.showingFilmDuration.setText(String.valueOf(showingFilm.duration));
					// A new listener is set on every bind, so the captured showingFilm always
					// matches the row now shown, even after recycling.
					holder.showingFilmExchangeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Stores the film number on the activity, then swaps the all-films
							// fragment for a new cinemas fragment. The cast throws
							// ClassCastException if the adapter was built with another kind of
							// context.
							GiftTicketCinemasFragment giftTicketCinemasFragment = GiftTicketCinemasFragment.newInstance();
							((GiftTicketOnlineActivity) mContext).setTicketFilmNoArgument(showingFilm.filmNo);
							((GiftTicketOnlineActivity) mContext).switchContent(
									GiftTicketAllFilmsFragment.newInstance(), giftTicketCinemasFragment);
						}
					});
				}
				break;
			case TicketUtil.TYPE_COMINGFILMS :
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.gift_ticket_comming_films_item, null);
					holder.commingFilmThumb = (NetworkImageView) convertView.findViewById(R.id.img_comming_film_thumb);
					holder.commingFilmName = (TextView) convertView.findViewById(R.id.tv_comming_film_name);
					holder.commingFilmScore = (TextView) convertView.findViewById(R.id.tv_comming_film_score);
					holder.commingFilmMemo = (TextView) convertView.findViewById(R.id.tv_comming_film_memo);
					holder.commingFilmDuration = (TextView) convertView.findViewById(R.id.tv_comming_film_duration);
					holder.commingFilmWantSeeBtn = (Button) convertView.findViewById(R.id.btn_comming_film_want_see);
					holder.commingFilmConcernedBtn = (Button) convertView.findViewById(R.id.btn_comming_film_has_been_concerned);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				if (mObjectList != null && mObjectList.size() > 0) {
					final TicketFilm commingFilm = (TicketFilm) mObjectList.get(pos);
					holder.commingFilmThumb.setDefaultImageResId(R.drawable.list_film_thumb_bg);
					holder.commingFilmThumb.setErrorImageResId(R.drawable.list_film_thumb_bg);
					final String url = commingFilm.thumbnail;
					holder.commingFilmThumb.setImageUrl(url, mImageCacheUtil.getImageLoader());
					holder.commingFilmName.setText(commingFilm.cName);
					holder.commingFilmScore.setText(String.valueOf(commingFilm.score));
					holder.commingFilmMemo.setText(commingFilm.memo);
					holder.commingFilmDuration.setText(String.valueOf(commingFilm.duration));
					// Behaves like the exchange button of showing films: it stores this film's
					// number and switches to a new cinemas fragment.
					holder.commingFilmWantSeeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							GiftTicketCinemasFragment giftTicketCinemasFragment = GiftTicketCinemasFragment.newInstance();
							((GiftTicketOnlineActivity) mContext).setTicketFilmNoArgument(commingFilm.filmNo);
							((GiftTicketOnlineActivity) mContext).switchContent(
									GiftTicketAllFilmsFragment.newInstance(), giftTicketCinemasFragment);
						}
					});
				}
				break;
			case TicketUtil.TYPE_CINEMAS :
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.gift_ticket_cinema_list_item, null);
					holder.cinemaName = (TextView) convertView.findViewById(R.id.tv_cinema_name);
					holder.cinemaTicketPrice = (TextView) convertView.findViewById(R.id.tv_cinema_ticket_price);
					holder.cinemaAddress = (TextView) convertView.findViewById(R.id.tv_cinema_address);
					holder.cinemaDistance = (TextView) convertView.findViewById(R.id.tv_cinema_distance);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				TicketCinema ticketCinema = (TicketCinema) mObjectList.get(pos);
				holder.cinemaName.setText(ticketCinema.cinemaName);
				// Prices at or below 36 show 240 and higher ones show 280. For example, 36 gives
				// 240 and 40 gives 280.
				if (ticketCinema.lowestPrice <= 36) {
					holder.cinemaTicketPrice.setText("240");
				} else if (ticketCinema.lowestPrice > 36) {
					holder.cinemaTicketPrice.setText("280");
				}
				holder.cinemaAddress.setText(ticketCinema.address);
				String latlng = ticketCinema.latlng;
				// latlng must hold latitude, then longitude, separated by a comma, such as
				// "31.2,121.5". Without a comma, latlngArr[1] throws
				// ArrayIndexOutOfBoundsException; a non-numeric part throws NumberFormatException.
				String[] latlngArr = latlng.split(",");
				double cinemaLatitude = Double.valueOf(latlngArr[0]);
                double cinemaLongitude = Double.valueOf(latlngArr[1]);
                // Measured from the position last passed to updateLatlng, in whatever unit
                // CommonUtil.distanceOfTwoPoints returns.
                double distance = CommonUtil.distanceOfTwoPoints(
                		cinemaLatitude, cinemaLongitude, mCurrentLatitude, mCurrentLongitude);
                // Locale.US fixes '.' as the decimal separator, so parseDouble can read the text
                // back. The pattern "#.#" keeps at most one decimal, so 3.46 becomes 3.5 and 5.0
                // becomes 5.
                DecimalFormat df = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
                distance = Double.parseDouble(df.format(distance));
                // The cap is checked after rounding. 100.04 rounds to 100 and displays as "100.0",
                // while 100.06 rounds to 100.1 and displays ">100.0".
                if(distance>100){
                    holder.cinemaDistance.setText(">100.0");
                }else{
                    holder.cinemaDistance.setText(String.valueOf(distance));
                }
				break;
			case TicketUtil.TYPE_COMMTICKETS :
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.gift_ticket_cinema_detail_common_tickets_list_item, null);
					holder.exchangeCinema = (TextView) convertView.findViewById(R.id.tv_exchange_cinema);
					holder.exchangeTerm = (TextView) convertView.findViewById(R.id.tv_exchange_term);
					holder.exchangeBean = (TextView) convertView.findViewById(R.id.tv_exchange_bean);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				CommonTicket commonTicket = (CommonTicket) mObjectList.get(pos);
				holder.exchangeCinema.setText(commonTicket.ticketName);
				// validDate is shown as a count followed by the day unit 天.
				holder.exchangeTerm.setText(commonTicket.validDate + "天");
				// Uses the same price mapping as cinema rows: 36 or less shows 240, anything above
				// shows 280.
				if (commonTicket.price <= 36) {
					holder.exchangeBean.setText("240");
				} else if (commonTicket.price > 36) {
					holder.exchangeBean.setText("280");
				}
				break;
		}

		// Returns the newly inflated or recycled row, whose tag holds the ViewHolder reused on its
		// next bind.
		return convertView;
	}
	
	/**
	 * One holder class serves all layouts. Only the fields found in the layout chosen by mType are
	 * filled, and the others stay null.
	 */
	private final class ViewHolder {
		// common item
		private NetworkImageView showingFilmThumb, commingFilmThumb;
		private Button showingFilmExchangeBtn, commingFilmWantSeeBtn,
				commingFilmConcernedBtn;
		
		// the 1st item
		private ImageView movieThumb;
		private ImageView newTag;
		private TextView filmNameText;
		private TextView filmScoreText;
		
		// the 2nd item
		private TextView showingFilmName;
		private TextView showingFilmScore;
		private TextView showingFilmDuration;
		private TextView showingFilmMemo;
		
		// the 3rd item
		private TextView commingFilmName;
		private TextView commingFilmMemo;
		private TextView commingFilmScore;
		private TextView commingFilmDuration;
		
		// the 4th item
		private TextView cinemaName;
		private TextView cinemaDistance;
		private TextView cinemaTicketPrice;
		private TextView cinemaAddress;
		
		// the 6th item
		private TextView exchangeCinema;
		private TextView exchangeTerm;
		private TextView exchangeBean;
		
		// the 7th item
		// 兑换票数
		private TextView exchangeTicketCount;
		// 座位类型
		private TextView exchangeTicketType;
		// 下单时间
		private TextView exchangeTicketOrderTime;
		// 总花费
		private TextView exchangeTicketTotalPrice;
	}

}
