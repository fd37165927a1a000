/*
 * Hosts the home feed: a pull-to-refresh list built in code around HomeFeedAdapter, with a
 * HeaderFilterView that hands filter choices to the adapter. The adapter lives from onCreate to
 * onDestroy and is registered with EventBroadCastManager, so it survives view recreation. Adapter
 * load start and completion invalidate the options menu, and onPrepareOptionsMenu then hides the
 * refresh item and shows the activity's indeterminate progress while loading. refreshToTop scrolls
 * to the first row, deferring through onCreateViewRunnable when no view exists yet.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.R;
import com.zalberen.io.EventBroadCastManager;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.adapter.FeedViewBuilder;
import com.zalberen.ui.adapter.HomeFeedAdapter;
import com.zalberen.ui.adapter.RefreshAdapter;
import com.zalberen.ui.view.HeaderFilterView;

public class HomeFragment extends Fragment {

	/**
	 * Cast in onAttach, so the host must be an ActionBarActivity or attaching throws
	 * ClassCastException.
	 */
	private ActionBarActivity mActivity;
	private HomeFeedAdapter mAdapter;
	private PullToRefreshListView mStickyListView;
	private HeaderFilterView mHeaderView;
	/**
	 * Pending action run once at the end of onCreateView; it clears itself after running.
	 */
	private Runnable onCreateViewRunnable;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (ActionBarActivity) activity;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mActivity instanceof CustomTitleActionBarListener) {
			((CustomTitleActionBarListener) mActivity).setCustomTitle(R.string.menu_item_home);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//indicates that this fragment has actions to take care
		setHasOptionsMenu(true);
		
		mAdapter = new HomeFeedAdapter(getActivity());
		mAdapter.setAdapterLoadListener(new RefreshAdapter.AdapterLoadListener() {
			
			@Override
			public void onAdapterLoadStarted() {
				invalidateMenu();
			}
			
			@Override
			public void onAdapterLoadComplete() {
				invalidateMenu();
			}
		});
		mAdapter.setStickyHeaderEnabled(true);
		
		// Paired with the unregister in onDestroy, matching the adapter's lifetime.
		EventBroadCastManager.getInstance().registerEventListener(mAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mStickyListView = new PullToRefreshListView(mActivity);
		mStickyListView.setId(911);
		mAdapter.initPullToRefreshListView(mStickyListView);

		ListView listView = mStickyListView.getRefreshableView();
		listView.setCacheColorHint(getResources().getColor(R.color.activity_background));
		listView.setDividerHeight(0);
		listView.setDivider(null);
		// do not recreate if already created and added. 
		if (mHeaderView == null) {
			mHeaderView = new HeaderFilterView(mActivity);
			mHeaderView.setOnFilterSelectedListener(mAdapter);
		}
		// The header is reused across view recreation and added to each new ListView before
		// setAdapter, which older ListView versions require.
		listView.addHeaderView(mHeaderView);
		listView.setRecyclerListener(FeedViewBuilder.sRecyclerListener);
		
		mStickyListView.setAdapter(mAdapter);

		if (onCreateViewRunnable != null) {
			onCreateViewRunnable.run();
		}
		return mStickyListView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_home, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		//set the null for the listeners.
		ListView feedListView = mStickyListView.getRefreshableView();
		// Recycles the row views before the adapter is detached.
		FeedViewBuilder.sRecyclerListener.recycleListView(feedListView);
		mStickyListView.setAdapter(null);
		// A null list view tells scrollToTop to defer until onCreateView.
		mStickyListView = null;
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (mAdapter != null) {
			boolean isRefreshing = mAdapter.isLoading();
			MenuItem refreshItem = menu.findItem(R.id.menu_home_refresh);
			// Hidden while loading so a second refresh cannot be started from the menu.
			refreshItem.setVisible(!isRefreshing);
			mActivity.setSupportProgressBarIndeterminateVisibility(isRefreshing);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		boolean consumeEvent = false;
		switch (menuId) {
		case R.id.menu_home_refresh:
			mAdapter.refreshTop();
			mActivity.supportInvalidateOptionsMenu();
			consumeEvent = true;
			break;
		default:
			consumeEvent = super.onOptionsItemSelected(item);
			break;
		}
		return consumeEvent;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request code 40 reloads the feed.
		if (resultCode == Activity.RESULT_OK && requestCode == 40) {
			mAdapter.refreshTop();
			mActivity.supportInvalidateOptionsMenu();
		}
	}
	
	private void invalidateMenu() {
		// Adapter callbacks can arrive before onAttach has set the activity.
		if (mActivity!= null) {
			mActivity.supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBroadCastManager.getInstance().unRegisterEventListener(mAdapter);
		// onPrepareOptionsMenu checks for null, so a late menu pass after this is skipped.
		mAdapter = null;
	}
	
	public void refresh() {
		mAdapter.refreshTop();
		mActivity.supportInvalidateOptionsMenu();
	}

	public void refreshToTop() {
		// Scrolls first, then reloads, so new items appear at the visible top.
		scrollToTop();
		refresh();
	}
	
	private void scrollToTop() {
		// Null before onCreateView or after onDestroyView; a later call replaces any pending
		// runnable.
		if (mStickyListView == null) {
			// defer until the list view has been created
			onCreateViewRunnable = new Runnable() {
				@Override
				public void run() {
					scrollToTop();
					onCreateViewRunnable = null;
				}
			};
		} else {
			// Taken now, as the fragment can be detached (mActivity stays set) or its view destroyed
			// before the posted selection runs.
			final ListView listView = mStickyListView.getRefreshableView();
			// The thread only hands the work back to the UI thread; position 0 is the header row.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Posts the selection back to the UI thread.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listView.setSelection(0);
						}
					});
				}
			}).start();
		}
	}
}
