/*
 * Lists the signed-in user's notifications in a pull-to-refresh list. On each resume with a
 * logged-in user it marks all notifications seen and sets the home activity's notification count
 * to zero. The adapter is attached only when a user is logged in; otherwise a sign-in popup is
 * started and the adapter is attached when it returns RESULT_OK for LOGIN_CODE. refresh and
 * refreshToTop start a refresh only while a view exists.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.NotificationService;
import com.zalberen.ui.AuthenticateActivity;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.activities.NeedSigninPopupActivity;
import com.zalberen.ui.adapter.FeedViewBuilder;
import com.zalberen.ui.adapter.NotificationAdapter;

public class NotificationFragment extends MainNavigationFragment {

	public static final int NOTIFICATION_LIST_ID = 412;

	private PullToRefreshListView mRootView;

	/**
	 * Run once at the end of onCreateView when set.
	 */
	private Runnable onCreateViewRunnable;

	private NotificationAdapter mAdapter;

	private HomeActivity mHomeActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mHomeActivity = (HomeActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mAdapter = new NotificationAdapter(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (ZalberenApplication.getInstance().getLoggedUser() != null) {
			// Both listeners are null, so the reply and any error are ignored.
			NotificationService.markAllSeen(null, null);
			mHomeActivity.setActivityNotification(0);
		}
	}

	@Override
	public void onPostResume() {

	}

	public void refresh() {
		if (mRootView != null) {
			ZalberenWebService ws = ZalberenWebService.getInstance(mHomeActivity);
			if (ws.isUserLoggedIn()) {
				// Only for a logged-in user, so the list never shows a refresh state without an
				// account.
				mRootView.setRefreshing();
			}
		}
	}

	public void refreshToTop(boolean delay) {
		if (mRootView != null) {
			// Scrolls to the top at once; the refresh follows after 1200 ms when delay is true,
			// otherwise on the next message loop pass.
			mRootView.getRefreshableView().setSelection(0);
			mRootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// refresh() checks mRootView again, so a view destroyed during the wait is
					// skipped.
					refresh();
				}
			}, delay ? 1200 : 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mRootView = new PullToRefreshListView(getActivity());
		mRootView.setId(NOTIFICATION_LIST_ID);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mRootView.setLayoutParams(params);

		ListView listView = mRootView.getRefreshableView();
		listView.setDividerHeight(1);
		listView.setCacheColorHint(getResources().getColor(R.color.activity_background));

		mAdapter.initPullToRefreshListView(mRootView);
		listView.setRecyclerListener(FeedViewBuilder.sRecyclerListener);
		if (ZalberenApplication.getInstance().getLoggedUser() != null) {
			mRootView.setAdapter(mAdapter);
		} else {
			Intent intent = new Intent(getActivity(), NeedSigninPopupActivity.class);
			// The result is handled in onActivityResult, which attaches the adapter after a
			// successful sign-in.
			startActivityForResult(intent, AuthenticateActivity.LOGIN_CODE);
		}

		if (onCreateViewRunnable != null) {
			onCreateViewRunnable.run();
		}

		return mRootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AuthenticateActivity.LOGIN_CODE && resultCode == Activity.RESULT_OK) {
			mRootView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Rows are passed to the shared recycler listener before the view reference is cleared.
		FeedViewBuilder.sRecyclerListener.recycleListView(mRootView.getRefreshableView());
		mRootView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mHomeActivity = null;
	}

}
