/*
 * Shows the post feed of one mission in a pull-to-refresh list. The mission comes from the
 * arguments set by newInstance, is read in onCreate, and drives both the YapAdapter load by
 * mission id and a details header built by MissionDetailFragment's static helper. The action bar
 * title is set to the mission name plus " Feed" on each resume and cleared on detach, through
 * CustomTitleActionBarListener when the activity implements it.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.R;
import com.zalberen.io.EventBroadCastManager;
import com.zalberen.io.model.Mission;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.adapter.FeedViewBuilder;
import com.zalberen.ui.adapter.YapAdapter;

public class MissionYapFeedFragment extends Fragment {

	public static final int MISSION_FEED_ID = 782;

	/**
	 * Bundle key for the serialized Mission argument.
	 */
	public static final String MISSION = "mission_object";

	private ActionBarActivity mActivity;

	private PullToRefreshListView mMissionFeedListView;

	private YapAdapter mPostAdapter;

	private Mission mMission;

	private View mFeedHeader;

	/**
	 * Use this factory: onCreate reads the Mission from the arguments it sets.
	 */
	public static MissionYapFeedFragment newInstance(Mission mission) {
		MissionYapFeedFragment fragment = new MissionYapFeedFragment();
		Bundle args = new Bundle();
		args.putSerializable(MISSION, mission);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (ActionBarActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMission = (Mission) getArguments().getSerializable(MISSION);
		// The adapter is created once per fragment instance and outlives rebuilt views.
		mPostAdapter = new YapAdapter(mActivity).loadByMission(mMission.missionId);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mActivity instanceof CustomTitleActionBarListener) {
			((CustomTitleActionBarListener) mActivity).setCustomTitle(mMission.name + " Feed");
		} else {
			mActivity.getSupportActionBar().setTitle(mMission.name + " Feed");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mMissionFeedListView = new PullToRefreshListView(mActivity);
		mMissionFeedListView.setId(MISSION_FEED_ID);
		mPostAdapter.initPullToRefreshListView(mMissionFeedListView);
		ListView listView = mMissionFeedListView.getRefreshableView();
		listView.setCacheColorHint(getResources().getColor(R.color.activity_background));
		listView.setDividerHeight(0);
		listView.setDivider(null);
		// Inflated without a parent, so the header gets no layout params from a container.
		mFeedHeader = inflater.inflate(R.layout.mission_details_header, null);
		mFeedHeader.setBackgroundColor(getResources().getColor(R.color.white));
		MissionDetailFragment.populateMissionView(mFeedHeader, mMission);
		// The header is added before setAdapter, which older ListView versions require.
		listView.addHeaderView(mFeedHeader);
		listView.setRecyclerListener(FeedViewBuilder.sRecyclerListener);
		mMissionFeedListView.setAdapter(mPostAdapter);
		return mMissionFeedListView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Rows go through the shared recycler listener before the list reference is dropped.
		FeedViewBuilder.sRecyclerListener.recycleListView(mMissionFeedListView.getRefreshableView());
		mMissionFeedListView = null;
		mFeedHeader = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		if (mActivity instanceof CustomTitleActionBarListener) {
			((CustomTitleActionBarListener) mActivity).setCustomTitle("");
		} else {
			mActivity.getSupportActionBar().setTitle("");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the adapter from the event broadcast manager before the reference is
		// dropped.
		EventBroadCastManager.getInstance().unRegisterEventListener(mPostAdapter);
		mPostAdapter = null;
	}
}
