/*
 * Shows one cinema's detail screen inside the gift ticket host activity. It reads the selected
 * cinema from the activity, shows the cinema's name and address, and loads that cinema's common
 * tickets, keeping only those with "2D" in the name. It also asks the activity to load hot films
 * for the saved city into a horizontal strip. Two tab labels switch between the ticket list and
 * the film strip. Tapping an item stores it on the activity and switches to the ticket buy or film
 * detail fragment. The activity must be attached before onCreate, because the cinema argument is
 * read from it there.
 */
package cn.telnolio.telnolio.ui.gift;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.telnolio.telnolio.R;
import cn.telnolio.telnolio.db.sp.DBSP;
import cn.telnolio.telnolio.model.object.gift_ticket.CommonTicket;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketAdditional;
import cn.telnolio.telnolio.model.object.gift_ticket.TicketCinema;
import cn.telnolio.telnolio.task.api.gift.GiftTicketOnlineTask;
import cn.telnolio.telnolio.task.common.AsyncTaskDelegate;
import cn.telnolio.telnolio.ui.common.views.CommonTitleBar;
import cn.telnolio.telnolio.ui.common.views.CustomHorizontalScrollView;
import cn.telnolio.telnolio.util.common.UTIL;
import cn.telnolio.telnolio.util.others.Logger;
import cn.telnolio.telnolio.util.others.TicketUtil;

import java.util.ArrayList;

public class GiftTicketCinemaDetailFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "GiftTicketCinemaDetailFragment";
    /**
     * Cached single instance handed out by newInstance; onDestroy clears it so a later call builds
     * a new fragment.
     */
    private static GiftTicketCinemaDetailFragment mInstance = null;

    private GiftTicketOnlineActivity mActivity = null;
    private CommonTitleBar mTitlebar = null;
    private TextView mTitleText = null;
    private LinearLayout mLoadingLayout = null;
    private LinearLayout mLoadingFailedLayout = null;
    private TextView mCinemaNameText = null;
    private TextView mCinemaAddressText = null;
    private ImageView mCinemaFovoriteBtn = null;
    private TicketCinema mTicketCinema = null;

    private TextView mElecVoteAgainstText = null;
    private TextView mBeingReleasedText = null;
    private LinearLayout mElecVoteAgainstLayout = null;
    private CustomHorizontalScrollView mHorizontalScrollView = null;

 /* Electronic voucher against */
    private ListView mCommonTicketsListView = null;
    private TextView mExpandableText = null;

    /**
     * Stays null when the activity supplies no cinema, and is then passed on as null to both
     * loaders.
     */
    private String mCinemaNo;
    /**
     * Each list is filled in place and shared with its adapter, so a notifyDataSetChanged on that
     * adapter is enough to refresh the view; item clicks index into the same list.
     */
    private ArrayList<Object> mCinemaHotFilms = new ArrayList<>();
    private ArrayList<Object> mCommonTickets = new ArrayList<>();

    private GiftTicketOnlineAdapter mCienmaHotFilmsAdapter = null;
    private GiftTicketOnlineAdapter mCommonTicketsAdapter = null;

    /**
     * Returns one shared fragment until it is destroyed: after the first call, every call yields
     * the same object, so its fields and lists carry over between uses.
     */
    public static GiftTicketCinemaDetailFragment newInstance() {
        if (mInstance == null) {
            mInstance = new GiftTicketCinemaDetailFragment();
        }
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.i(TAG, "onAttach...");
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type.
        mActivity = (GiftTicketOnlineActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "onCreate...");

        // mActivity is already set here because onAttach runs before onCreate in the fragment
        // lifecycle.
        mTicketCinema = (TicketCinema) mActivity.getTicketCinemaArgument();
        if (mTicketCinema != null) {
            mCinemaNo = mTicketCinema.cinemaNo;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i(TAG, "onCreateView...");

        View mContentView = inflater.inflate(R.layout.gift_ticket_cinema_detail_fragment, container, false);

        mTitlebar = (CommonTitleBar) mContentView.findViewById(R.id.ticket_cinema_detail_titlebar);
        mTitleText = mTitlebar.getTitlebar();
        mTitlebar.setBackLayoutOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });

        mTitlebar.setRightBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mLoadingLayout = (LinearLayout) mContentView.findViewById(R.id.loading_layout);
        mLoadingFailedLayout = (LinearLayout) mContentView.findViewById(R.id.loading_failed_layout);
        mCinemaNameText = (TextView) mContentView.findViewById(R.id.tv_cinema_name);
        mCinemaAddressText = (TextView) mContentView.findViewById(R.id.tv_cinema_address);
        mElecVoteAgainstText = (TextView) mContentView.findViewById(R.id.tv_electronic_vote_against);
        mBeingReleasedText = (TextView) mContentView.findViewById(R.id.tv_being_released);
        mElecVoteAgainstText.setOnClickListener(this);
        // The voucher tab starts selected; onClick later keeps exactly one of the two tab labels
        // selected.
        mElecVoteAgainstText.setSelected(true);
        mBeingReleasedText.setOnClickListener(this);
        mExpandableText = (TextView) mContentView.findViewById(R.id.expandable_text);
        mCommonTicketsListView = (ListView) mContentView.findViewById(R.id.common_tickets_listview);
        mElecVoteAgainstLayout = (LinearLayout) mContentView.findViewById(R.id.layout_electronic_vote_against);
        mHorizontalScrollView = (CustomHorizontalScrollView) mContentView.findViewById(R.id.being_released_horizontal_scrollview);

        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.i(TAG, "onActivityCreated...");

        // With no cinema argument, the title, name and address keep whatever the layout holds.
        if (mTicketCinema != null) {
            mTitleText.setText(mTicketCinema.cinemaName);
            mCinemaNameText.setText(mTicketCinema.cinemaName);
            mCinemaAddressText.setText(mTicketCinema.address);
        }

        mExpandableText.setText(R.string.buy_ticket_note);

        // Adapters are built here, after onCreateView has found the views they are attached to.
        mCommonTicketsAdapter = new GiftTicketOnlineAdapter(mActivity, TicketUtil.TYPE_COMMTICKETS, mCommonTickets);
        mCommonTicketsListView.setAdapter(mCommonTicketsAdapter);
        mCommonTicketsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GiftTicketBuyVoteAgainstFragment newFragment = GiftTicketBuyVoteAgainstFragment.newInstance();
                // The tapped ticket is passed through the activity before the switch, not as
                // fragment arguments.
                mActivity.setCommonTicketArgument(mCommonTickets.get(position));
                mActivity.switchContent(GiftTicketCinemaDetailFragment.this, newFragment);
            }
        });
        // The request is asynchronous, so the list shows empty until the task's callback adds
        // tickets.
        getCommonTicketsInfo(mCinemaNo, mCommonTickets, mCommonTicketsAdapter);

        mCienmaHotFilmsAdapter = new GiftTicketOnlineAdapter(mActivity, TicketUtil.TYPE_HOTFILMS, mCinemaHotFilms);
        // The city name saved in shared preferences is turned into an area number by the activity
        // before the hot films request.
        String cityName = DBSP.loadCityNameSpData(mActivity);
        String cityNo = mActivity.getAreaNoByAreaName(cityName);
        // The activity fills mCinemaHotFilms and refreshes the adapter passed in, so that adapter
        // must be the one set on the scroll view below.
        mActivity.getHotFilmsInfo(cityNo, 1, mCinemaNo, mHorizontalScrollView, mCinemaHotFilms, mCienmaHotFilmsAdapter, mLoadingLayout, null);
        mHorizontalScrollView.setAdapter(mCienmaHotFilmsAdapter);
        mHorizontalScrollView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GiftTicketFilmDetailFragment newFragment = GiftTicketFilmDetailFragment.newInstance();
                mActivity.setTicketFilmArgument(mCinemaHotFilms.get(position));
                mActivity.switchContent(GiftTicketCinemaDetailFragment.this, newFragment);
            }
        });
    }

    /**
     * Clears the target list right away, then starts a GET task for the cinema's common tickets
     * URL. On success, both errCode "0" and an empty errMsg are required; in that case only
     * tickets whose name contains "2D" are added, followed by a single adapter refresh. Otherwise
     * the server's errMsg is shown as a toast. A null result or a failed task shows the generic
     * data failure toast, and the list stays empty.
     */
    private void getCommonTicketsInfo(String cinemaNo,
                                      final ArrayList<Object> objectList, final BaseAdapter adapter) {
        objectList.clear();
        String url = TicketUtil.getCommTicketsUrl(cinemaNo);
        GiftTicketOnlineTask task = new GiftTicketOnlineTask(new AsyncTaskDelegate<TicketAdditional>() {

            @Override
            public void willStart(AsyncTask<?, ?, ?> task) {
            }

            @Override
            public void onSuccess(AsyncTask<?, ?, ?> task, TicketAdditional entity) {
                if (null != entity) {
                    if (entity.errCode.equals("0") && entity.errMsg.equals("")) {

                        int count = entity.CommonTicketList.size();
                        for (int i = 0; i < count; i++) {
                            CommonTicket commonTicket = entity.CommonTicketList.get(i);
                            // The match is case sensitive and can fall anywhere in the name: "2D
                            // Standard" and "Hall 2D" are kept, while "3D IMAX" and "2d" are
                            // dropped.
                            if (commonTicket.ticketName.indexOf("2D") >= 0) {
                                objectList.add(commonTicket);
                            }
                        }
                        // Notifying once after the loop means the list redraws a single time for
                        // the whole result.
                        adapter.notifyDataSetChanged();
                    } else {
                        UTIL.showToast(mActivity, mActivity.dmw, mActivity.dmh, entity.errMsg);
                    }
                } else {
                    UTIL.showToast(mActivity, mActivity.dmw, mActivity.dmh, mActivity.getString(R.string.err_get_data_failed));
                }
            }

            @Override
            public void onFailed(AsyncTask<?, ?, ?> task, Throwable error, String msg) {
                UTIL.showToast(mActivity, mActivity.dmw, mActivity.dmh, mActivity.getString(R.string.err_get_data_failed));
            }
        }, url, "GET", "getCommTickets");
        // The task runs with the activity's database handle; "getCommTickets" is the label passed
        // with this request.
        task.start(mActivity.mDB);
    }

    @Override
    public boolean onBackPressed() {
        // Returns false in every case, so back presses are left to the host and its title bar back
        // button.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache is cleared only when it still points at this object, so the next newInstance
        // call starts from fresh fields and lists.
        if (mInstance == this) {
            mInstance = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Each tab shows its own panel and hides the other. Clicks from views with any other id
        // change nothing.
        switch (view.getId()) {
            case R.id.tv_electronic_vote_against: {
                mElecVoteAgainstText.setSelected(true);
                mBeingReleasedText.setSelected(false);
                mElecVoteAgainstLayout.setVisibility(View.VISIBLE);
                mHorizontalScrollView.setVisibility(View.GONE);
                break;
            }
            case R.id.tv_being_released: {
                mElecVoteAgainstText.setSelected(false);
                mBeingReleasedText.setSelected(true);
                mElecVoteAgainstLayout.setVisibility(View.GONE);
                mHorizontalScrollView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

}
