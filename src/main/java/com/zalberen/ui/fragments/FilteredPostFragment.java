/*
 * Shows a pull-to-refresh list of posts filtered by either a location or a hashtag, depending on
 * which factory built the fragment, with the given name as the screen title. onCreate reads both
 * filters from the arguments and hands them to the YapAdapter; a filter that was never set arrives
 * as a null location or a hashtag of -1. When the view is destroyed its rows go through the shared
 * recycler and the list reference is dropped, and when the fragment is destroyed the adapter is
 * unregistered from the event broadcast manager.
 */
package com.zalberen.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.io.EventBroadCastManager;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.adapter.FeedViewBuilder;
import com.zalberen.ui.adapter.YapAdapter;
import com.zalberen.util.ViewUtils;

public class FilteredPostFragment extends Fragment {

    public static final String LOCATION_ID = "location_id";
    public static final String HASHTAG_ID = "hashtag_id";
    public static final String FILTER_TITLE = "filter_title";

    private String mLocationId = null;
    /**
     * -1 means no hashtag filter, the same default that onCreate uses when reading the arguments.
     */
    private long mHashtagId = -1l;
    private String mTitle = "";
    private YapAdapter mYapAdapter;
    private PullToRefreshListView mListView;

    public static FilteredPostFragment newLocationInstance(String locationId, String locationName) {

        FilteredPostFragment fragment = new FilteredPostFragment();
        Bundle bundle = new Bundle();
        bundle.putString(LOCATION_ID,locationId);
        bundle.putString(FILTER_TITLE,locationName);
        fragment.setArguments(bundle);

        return fragment;

    }

    public static FilteredPostFragment newHashtagInstance(long hashtagId, String hashtag) {
        FilteredPostFragment fragment = new FilteredPostFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(HASHTAG_ID,hashtagId);
        bundle.putString(FILTER_TITLE,hashtag);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mTitle = args.getString(FILTER_TITLE);
        mLocationId = args.getString(LOCATION_ID);
        // A location instance has no HASHTAG_ID, so this yields -1. A hashtag instance has no
        // LOCATION_ID, so getString above yields null.
        mHashtagId = args.getLong(HASHTAG_ID, -1l);

        // Both filters are always passed and the calls are chained on the returned adapter. How
        // the adapter treats -1 or null is up to YapAdapter.
        mYapAdapter = new YapAdapter(getActivity()).loadByHashtag(mHashtagId).loadByLocation(mLocationId);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof CustomTitleActionBarListener) {
            ((CustomTitleActionBarListener)getActivity()).setCustomTitle(mTitle);
        } else {
            ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(mTitle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = ViewUtils.constructPullToRefreshListView(getActivity());
        mListView.setId(9010);
        mYapAdapter.initPullToRefreshListView(mListView);
        // The shared static recycler listener from FeedViewBuilder handles rows as they leave the
        // list.
        mListView.getRefreshableView().setRecyclerListener(FeedViewBuilder.sRecyclerListener);
        mListView.setAdapter(mYapAdapter);
        return mListView;
    }

    @Override
    public void onDestroyView() {
        // Rows are recycled while mListView is still set, before super and before the field is
        // cleared.
        FeedViewBuilder.sRecyclerListener.recycleListView(mListView.getRefreshableView());
        super.onDestroyView();

        // explicitly set to null.
        mListView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The adapter is unregistered before its reference is dropped, so the broadcast manager
        // stops sending events to an adapter whose fragment is gone.
        EventBroadCastManager.getInstance().unRegisterEventListener(mYapAdapter);
        mYapAdapter = null;
    }
}
