/*
 * Shows missions in a list with three tabs (trending, featured, new) under a promo image pager
 * that advances on its own. onCreate starts the missions feed request with this fragment as
 * listener. onResponse stores the reply in mMissionResponse, which both the pager adapter and
 * populateListView read, then selects the default tab and starts the pager's timer chain. run()
 * reposts itself every PAGER_SCROLL_DURATION ms through the pager, a touch pauses that chain and
 * lifting the finger resumes it. Each tab's scroll position is kept in mCurrentSelections and
 * restored when that tab is picked again.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.viewpagerindicator.CirclePageIndicator;
import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.Mission;
import com.zalberen.io.ws.BaseErrorHandler;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.MissionService;
import com.zalberen.ui.NavigationCallback;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.adapter.FeedViewBuilder;
import com.zalberen.ui.adapter.MissionAdapter;
import com.zalberen.ui.adapter.RefreshAdapter;
import com.zalberen.ui.adapter.SearchAdapter;
import com.zalberen.util.ViewUtils;

import java.util.List;

public class MissionListFragment extends MainNavigationFragment implements View.OnClickListener, Runnable, View.OnTouchListener, Response.Listener<ZalberenResponse<MissionService.MissionResponse>> {

	public static final int LIST_MISSION_ID = 31243;

	public static final int PAGER_SCROLL_DURATION = 3000;

	public static final float HEADER_RATIO = 0.5F;

	/**
	 * Tab constants are child indices in the tab header layout, so featured (1) is the middle
	 * child and new (2) the last.
	 */
	private static final int TAB_TRENDING = 0;

	private static final int TAB_NEW = 2;

	private static final int TAB_HIGHLIGHT = 1;
	
	private static final int TAB_DEFAULT = TAB_TRENDING;

	private ListView mMissionListView;

	private LinearLayout mTabContainer;

	/**
	 * -1 means no tab chosen yet; otherwise it indexes both the tab children and
	 * mCurrentSelections.
	 */
	protected int mSelectedTabIndex = -1;
	
	/**
	 * Last first-visible item position per tab, indexed by tab constant; 0 is treated as "start at
	 * the top".
	 */
	private int mCurrentSelections[] = new int[3];

	private HomeActivity mDisplayer;

	private MissionAdapter mMissionAdapter;

	private ViewPager mPager;

	private CirclePageIndicator mIndicator;

	private MissionService.MissionResponse mMissionResponse;

	private ProgressBar mPromoProgress;
	
	private NavigationCallback mNavHandler;
	
	private BaseErrorHandler mHandler;
	
	/**
	 * Set only by resetAndReload and cleared by the reply or the error handler, so a reload cannot
	 * start while another reload is pending.
	 */
	private boolean mIsRequestGoing = false;

	private View.OnClickListener mPromoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the promo Mission that instantiateItem put on the image.
			mDisplayer.onDisplayFeedItem((FeedItem) v.getTag());
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mDisplayer = (HomeActivity) activity;
		mNavHandler = (NavigationCallback) activity;
		// Used only for reloads; it clears the pending flag first so a later reload can run, and
		// touches the activity only while still attached.
		mHandler = new BaseErrorHandler(activity) {
			@Override
			public void onErrorResponse(VolleyError error) {
				mIsRequestGoing = false;
				if(getActivity() != null) {
					((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
					super.onErrorResponse(error);
				}
			}
		};
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_mission_search, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMissionAdapter = new MissionAdapter(getActivity());
		// The first request passes the adapter's bottom refresh listener as its error listener and
		// does not set mIsRequestGoing.
		MissionService.getMissionsFeed(this, mMissionAdapter.getBottomRefreshListener());
		setHasOptionsMenu(true);
	}

	private PagerAdapter mPagerAdapter = new PagerAdapter() {

		@Override
		public int getCount() {
			// Zero pages until a reply with a promo list arrives, so instantiateItem never runs on
			// a null response.
			return mMissionResponse != null && mMissionResponse.promoMissions != null ? mMissionResponse.promoMissions.size() : 0;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView imageView = (ImageView) object;
			// Cancels any pending load so an image that arrives late is not put into a page that
			// was removed.
			YappImageLoader.getInstance().cancelRequest(imageView);
			imageView.setImageBitmap(null);
			((ViewPager) container).removeView(imageView);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			final ImageView mImageView = new ImageView(getActivity());
			mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Mission promoMission = mMissionResponse.promoMissions.get(position);
			YappImageLoader.getInstance().loadImage(promoMission.promoImage, mImageView);
			((ViewPager) collection).addView(mImageView, 0);
			// The tag is read back by mPromoClickListener.
			mImageView.setTag(promoMission);
			mImageView.setOnClickListener(mPromoClickListener);
			return mImageView;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		FrameLayout mContainer = new FrameLayout(getActivity());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mContainer.setLayoutParams(params);

		mMissionListView = ViewUtils.constructListView(getActivity());
		mMissionListView.setId(LIST_MISSION_ID);
		mContainer.addView(mMissionListView, params);

		View missionHeader = inflater.inflate(R.layout.promo_viewpager, mMissionListView, false);
		ViewGroup.LayoutParams headerParams = missionHeader.getLayoutParams();
		int width = ViewUtils.getDisplayWidth(getActivity());
		// Header height is half the display width, e.g. 1080 px wide gives 540 px.
		headerParams.height = (int) (width * HEADER_RATIO);

		mPager = (ViewPager) missionHeader.findViewById(R.id.promo_pager);
		mPager.setAdapter(mPagerAdapter);
		// When the view is rebuilt and a reply is already held, the auto scroll restarts here; on
		// first creation the count is 0 and onResponse starts it.
		if (mPagerAdapter.getCount() > 0) {
			mPager.postDelayed(this, PAGER_SCROLL_DURATION);
		}
		// onTouch returns false, so the pager still gets the swipe.
		mPager.setOnTouchListener(this);

		mPromoProgress = (ProgressBar) missionHeader.findViewById(R.id.promo_progress_bar);

		mIndicator = (CirclePageIndicator) missionHeader.findViewById(R.id.circle_indicator);
		mIndicator.setViewPager(mPager);

		mTabContainer = (LinearLayout) inflater.inflate(R.layout.tab_header, mContainer, false);
		FrameLayout.LayoutParams tabParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mContainer.addView(mTabContainer, tabParams);
		
		initTabs();

		mMissionListView.addHeaderView(missionHeader);
		// Fields outlive the view, so a rebuilt tab bar gets the earlier selection highlighted
		// again.
		if(mSelectedTabIndex != -1) {
			highlightTab(mSelectedTabIndex);
		}
		
		mMissionAdapter.initListView(mMissionListView);
		mMissionAdapter.setScrollListener(new RefreshAdapter.RefreshAdapterOnScrollListener() {
			@Override
			public void onScroll(int firstItemPosition) {
				// Records the first visible item for the current tab as the list scrolls.
				if(mSelectedTabIndex != -1) {
					mCurrentSelections[mSelectedTabIndex] = firstItemPosition;
				}
			}
		});

		mMissionAdapter.addStickyHeader(mMissionListView, mTabContainer);
		mMissionListView.setRecyclerListener(FeedViewBuilder.sRecyclerListener);
		mMissionListView.setAdapter(mMissionAdapter);
		if (mMissionResponse == null) {
			// The spinner stays until the first reply hides it.
			mPromoProgress.setVisibility(View.VISIBLE);
		}
		return mContainer;
	}

	@Override
	public void onPostResume() {

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the self-reposting chain so run() is not called for a view that is gone.
		mPager.removeCallbacks(this);
		mDisplayer.setSupportProgressBarIndeterminateVisibility(false);
		FeedViewBuilder.sRecyclerListener.recycleListView(mMissionListView);
		mMissionListView.setAdapter(null);
		mPager.setAdapter(null);
		// A null list view tells onResponse that there is no view to update.
		mMissionListView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onResponse checks mDisplayer, so a reply after destruction is ignored.
		mDisplayer = null;
		mHandler = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_home_search: {
			SearchFragment frag = new SearchFragment();
			frag.setSearchType(SearchAdapter.SEARCH_MISSION);
			mNavHandler.navigateTo(frag);
			handled = true;
			break;
		}
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * The tab layout must have its three TextViews in constant order: trending, featured, new.
	 */
	private void initTabs() {
		TextView tabTrending = (TextView) mTabContainer.getChildAt(TAB_TRENDING);
		tabTrending.setText(R.string.trending_tab);
		tabTrending.setOnClickListener(this);

		TextView tabFeatured = (TextView) mTabContainer.getChildAt(TAB_HIGHLIGHT);
		tabFeatured.setText(R.string.featured_tab);
		tabFeatured.setOnClickListener(this);

		TextView tabAll = (TextView) mTabContainer.getChildAt(TAB_NEW);
		tabAll.setText(R.string.all_tab);
		tabAll.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the tab children use this listener, so the index is a tab constant; clicking the
		// selected tab does nothing.
		int index = mTabContainer.indexOfChild(v);

		if (index != mSelectedTabIndex) {
			if(mSelectedTabIndex != -1) {
				TextView selectedTab = (TextView) mTabContainer.getChildAt(mSelectedTabIndex);
				selectedTab.setTypeface(null, Typeface.NORMAL);
				selectedTab.setSelected(false);
			}
			mSelectedTabIndex = index;
			highlightTab(mSelectedTabIndex);
			// The new tab's items are set before the saved position is checked, so getCount
			// reflects that tab's list.
			populateListView(mSelectedTabIndex);
			//scroll to last position
			if(mMissionAdapter.getCount() > 0) {
				// A saved position is used only if it is nonzero and below the last item, e.g.
				// saved 5 with 20 items selects row 6; saved 0, or 19 with 20 items, scrolls to
				// the top.
				if(mCurrentSelections[mSelectedTabIndex] != 0 && mCurrentSelections[mSelectedTabIndex] < (mMissionAdapter.getCount() - 1)) {
					mMissionListView.setSelection(mCurrentSelections[mSelectedTabIndex] + 1);
				} else {
					mMissionListView.setSelection(0);
				}
			}
		}
	}
	
	private void highlightTab(int index) {
		TextView selectedTab = (TextView) mTabContainer.getChildAt(index);
		selectedTab.setSelected(true);
		selectedTab.setTypeface(null, Typeface.BOLD);
	}

	/**
	 * Does nothing before the first reply; an unknown index passes a null list to setItems.
	 */
	private void populateListView(int selectedTabIndex) {
		if(mMissionResponse != null) {
			List<Mission> listMissions = null;
			switch (selectedTabIndex) {
			case TAB_TRENDING: {
				listMissions = mMissionResponse.trendingMissions;
				break;
			}
			case TAB_HIGHLIGHT: {
				listMissions = mMissionResponse.featuredMissions;
				break;
			}
			case TAB_NEW: {
				listMissions = mMissionResponse.newMissions;
				break;
			}
			default:
				break;
			}
			mMissionAdapter.setItems(listMissions);
		}
	}

	@Override
	public void onResponse(ZalberenResponse<MissionService.MissionResponse> response) {
		// The request is over even when its reply finds no view, so a later reload can start.
		mIsRequestGoing = false;
		//test to check we havn't been detached
		if (mDisplayer == null || isDetached() || mMissionListView == null) return;
		
		mDisplayer.setSupportProgressBarIndeterminateVisibility(false);
		// Replaces all three lists and the promo list at once; notifyDataSetChanged makes the
		// pager rebuild its pages from the new promo list.
		mMissionResponse = response.response.data;
		mPagerAdapter.notifyDataSetChanged();
		mPromoProgress.setVisibility(View.GONE);
		// Runs the tab click path on the default tab, which fills the list; a reload's reply finds
		// that tab already selected, where the click does nothing, so the list is filled here too.
		onClick(mTabContainer.getChildAt(TAB_DEFAULT));
		populateListView(mSelectedTabIndex);
		// run() reposts itself, so a chain already going is stopped before a new one starts.
		mPager.removeCallbacks(this);
		mPager.postDelayed(this, PAGER_SCROLL_DURATION);
	}

	@Override
	public void run() {
		// Guards a callback that runs after the pager or its adapter is gone.
		if (mPager == null || mPagerAdapter == null) return;
		// Reposts before advancing, so the chain keeps going even with zero or one page and picks
		// up pages added by a later reply.
		mPager.postDelayed(this, PAGER_SCROLL_DURATION);
		if (mPagerAdapter.getCount() > 1) {
			int currentPosition = mPager.getCurrentItem() + 1;
			// Wraps to the first page, e.g. with 3 pages position 2 becomes 3 % 3 = 0.
			currentPosition %= mPagerAdapter.getCount();
			mPager.setCurrentItem(currentPosition, true);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		// Lifting the finger restarts the timer; any other action, such as a press or a move,
		// removes the pending callback, so the pager holds still while touched.
		case MotionEvent.ACTION_UP:
			mPager.postDelayed(this, PAGER_SCROLL_DURATION);
			break;
		default:
			mPager.removeCallbacks(this);
			break;
		}

		return false;
	}

	/**
	 * Needs the view to exist, as it uses the tab bar and list directly.
	 */
	public void resetAndReload() {
		// If the default tab is already selected the click does nothing, so the explicit
		// setSelection(0) still scrolls to the top.
		onClick(mTabContainer.getChildAt(TAB_DEFAULT));
		mMissionListView.setSelection(0);
		if(!mIsRequestGoing) {
			mDisplayer.setSupportProgressBarIndeterminateVisibility(true);
			mIsRequestGoing = true;
			MissionService.getMissionsFeed(this, mHandler);
		}
	}
}
