/*
 * Shows the logged-in user's rewards screen as one ListView. Its header holds the name, photo,
 * coin total, daily bonus view and a two-tab strip, and its body switches between a badge grid and
 * a redeem list. onCreateView builds the list, header and tabs, and onViewCreated either fills the
 * screen for the cached user or asks for sign-in. populateUserData requests the daily bonus and
 * creates both adapters. Tab clicks swap adapters through onTabSelected and restyle the strip
 * through highlightTab. mSelectedTabIndex also limits item clicks to redeem rows, whose offer
 * screens report back through onActivityResult.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.DailyBonus;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.ZalberenError;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.RewardService;
import com.zalberen.ui.AuthenticateActivity;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.activities.CategorySelectActivity;
import com.zalberen.ui.activities.DailyBonusActivity;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.activities.NeedSigninPopupActivity;
import com.zalberen.ui.activities.OfferListActivity;
import com.zalberen.ui.adapter.BadgeItemsAdapter;
import com.zalberen.ui.adapter.GridViewAdapter;
import com.zalberen.ui.adapter.RedeemItemsAdapter;
import com.zalberen.ui.view.RewardDailyBonusView;
import com.zalberen.ui.view.UserExpertisePopup;
import com.zalberen.util.FontManager;
import com.zalberen.util.ViewUtils;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment passes itself as the daily-bonus listener to RewardService and as the item click
 * listener to the ListView.
 */
public class RewardsFragment extends Fragment implements Response.Listener<ZalberenResponse<DailyBonus>>, Response.ErrorListener, AdapterView.OnItemClickListener {

	public static final String KEY_USER = "user";

	private ListView mFeedListView;
	private View mListHeaderView;

	/**
	 * A value of -1 means no tab is selected yet; addTab selects a tab only in that state, and
	 * highlightTab skips unstyling the previous tab.
	 */
	private int mSelectedTabIndex = -1;
	// @Note all variables are nullable until onViewCreated is called.
	protected ViewPager mPager;
	private LinearLayout mTabContainer;

	private ActionBarActivity mActivity;

	private User mUser;
	private TextView userNameView;
	private ImageView userIconView;
	private TextView userTotalCoinView;
	private UserExpertisePopup mCategoryPopup;
	private RewardDailyBonusView rewardDailyBonusView;

	private GridViewAdapter badgeGridAdapter;
	
	private RedeemItemsAdapter redeemAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be an ActionBarActivity or this cast throws; mActivity is later used for
		// the action bar title and for starting activities.
		mActivity = (ActionBarActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mFeedListView = new ListView(mActivity);
		// Setting 0 before the addTab calls means addTab's -1 branch does not run, so no adapter
		// is set until populateUserData, and onResume later styles tab 0.
		mSelectedTabIndex = 0;
		mFeedListView.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		mFeedListView.setCacheColorHint(getResources().getColor(R.color.activity_background));

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mFeedListView.setLayoutParams(params);

		// The header is inflated against the list for layout params but not attached, because
		// addHeaderView attaches it.
		mListHeaderView = inflater.inflate(R.layout.fragment_rewards, mFeedListView, false);
		mCategoryPopup = new UserExpertisePopup(getActivity());

		rewardDailyBonusView = (RewardDailyBonusView) mListHeaderView.findViewById(R.id.rewardDailyBonusView);
		mTabContainer = (LinearLayout) mListHeaderView.findViewById(R.id.tab_container);

		// The header is added before any setAdapter call, which ListView requires on older
		// platform versions.
		mFeedListView.addHeaderView(mListHeaderView);
		mFeedListView.setOnItemClickListener(this);

		userNameView = (TextView) mListHeaderView.findViewById(R.id.userNameTextView);
		userNameView.setTypeface(FontManager.getInstance(getActivity().getApplication()).getZalberenBoldFont());
		userIconView = (ImageView) mListHeaderView.findViewById(R.id.userProfileImgView);
		userTotalCoinView = (TextView) mListHeaderView.findViewById(R.id.coinCountTextView);

		// Tab indexes follow the order of addition (0 awards, 1 redeem), and onTabSelected and
		// onItemClick rely on that.
		addTab(R.string.awards);
		addTab(R.string.redeem);

		return mFeedListView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mUser = ZalberenApplication.getInstance().getLoggedUser();
		// If no user is cached but the web service still reports a login, neither branch runs and
		// the screen stays unfilled.
		if (mUser != null) {
			populateUserData();
		} else if (!ZalberenWebService.getInstance(mActivity).isUserLoggedIn()) {
			Intent i = new Intent(mActivity, NeedSigninPopupActivity.class);
			// The result returns to onActivityResult under LOGIN_CODE, which repopulates the
			// screen.
			startActivityForResult(i, AuthenticateActivity.LOGIN_CODE);
		}
	}

	/**
	 * Requires mUser to be non-null. Each call fires a new asynchronous daily-bonus request,
	 * replaces both adapters and shows the badge grid whatever tab is highlighted.
	 */
	private void populateUserData() {
		RewardService.getDailyBonus(mUser.userId, this, this);

		badgeGridAdapter = new GridViewAdapter(new BadgeItemsAdapter(mActivity, mUser));
		// Badges are laid out three per row with a 10dp margin, which is converted to pixels for
		// the current screen density.
		badgeGridAdapter.setNumberOfColumns(3);
		badgeGridAdapter.setMargin(ViewUtils.toPixels(10.0f, mActivity));
		redeemAdapter = new RedeemItemsAdapter(mActivity);
		mFeedListView.setAdapter(badgeGridAdapter);
		View mExpertView = mListHeaderView.findViewById(R.id.userStatusIcon);
		mExpertView.setVisibility(UserProfileFragment.isUserExpert(mUser) ? View.VISIBLE : View.GONE);
		mExpertView.setOnClickListener(userExpertiseClicked);
		populateHeader();
	}

	private void populateHeader() {
		userNameView.setText(mUser.userName);
		// The photo loads only for a valid URL; otherwise the image view keeps its current
		// drawable.
		if (URLUtil.isValidUrl(mUser.image)) {
			YappImageLoader.getInstance().loadProfileImage(mUser.image, userIconView);
		}
		// US grouping is forced, so 12345 coins display as "12,345" on every device locale.
		userTotalCoinView.setText(NumberFormat.getNumberInstance(Locale.US).format(mUser.totalCoins));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == AuthenticateActivity.LOGIN_CODE && resultCode == Activity.RESULT_OK) {
			// Relogin
			mUser = ZalberenApplication.getInstance().getLoggedUser();
			populateUserData();
		}

		// Request code 144 is the one onItemClick uses for offer screens, so this re-reads the
		// logged user and redraws only the header.
		if (requestCode == 144 && resultCode == Activity.RESULT_OK) {
			mUser = ZalberenApplication.getInstance().getLoggedUser();
			populateHeader();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mActivity instanceof CustomTitleActionBarListener) {
			((CustomTitleActionBarListener) mActivity).setCustomTitle(R.string.menu_item_rewards);
		} else {
			mActivity.getSupportActionBar().setTitle(getString(R.string.menu_item_rewards));
		}
		// Re-applies the selected styling to the current tab on every resume.
		highlightTab(mSelectedTabIndex);
	}

	/**
	 * The index must be a valid child of mTabContainer. The previous tab is reset to normal before
	 * the new one is made bold and selected.
	 */
	protected void highlightTab(int index) {
		if (mSelectedTabIndex != -1) {
			TextView selectedTab = (TextView) mTabContainer.getChildAt(mSelectedTabIndex);
			selectedTab.setTypeface(null, Typeface.NORMAL);
			selectedTab.setSelected(false);
		}
		mSelectedTabIndex = index;
		TextView selectedTab = (TextView) mTabContainer.getChildAt(mSelectedTabIndex);
		selectedTab.setSelected(true);
		selectedTab.setTypeface(null, Typeface.BOLD);
	}

	/**
	 * Index 0 clears the list's scroll listener and the redeem adapter's bottom footer before
	 * showing badges; any other index shows the redeem list.
	 */
	public void onTabSelected(int index) {
		if (index == 0) {
			mFeedListView.setOnScrollListener(null);
			mFeedListView.removeFooterView(redeemAdapter.getBottomView());
			mFeedListView.setAdapter(badgeGridAdapter);				
		} else {
			redeemAdapter.initListView(mFeedListView);
			mFeedListView.setAdapter(redeemAdapter);
		}
	}

	protected void addTab(int resourceId) {
		TextView tabTextView = ViewUtils.addTab(mTabContainer, resourceId);
		tabTextView.setOnClickListener(mTabClickListener);

		if (mSelectedTabIndex == -1) {
			mSelectedTabIndex = mTabContainer.indexOfChild(tabTextView);
			tabTextView.setSelected(true);
			onTabSelected(mSelectedTabIndex);
		}
	}

	/**
	 * A dialog appears only for ZalberenError while the fragment is still attached; other errors
	 * are only logged.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		error.printStackTrace();
		if ((this.getActivity() != null) && (error instanceof ZalberenError)) {
			ViewUtils.showDialog(mActivity, error.getMessage());
		}
	}

	private DailyBonus dailyBonus;

	@Override
	public void onResponse(ZalberenResponse<DailyBonus> resp) {
		dailyBonus = resp.response.data;
		rewardDailyBonusView.bind(dailyBonus);
		// The bonus screen is started from the host activity, so its result goes to the activity
		// under DAILY_BONUS_CODE and not to this fragment.
		if (dailyBonus.Claimed == false) {
			Intent i = new Intent(mActivity, DailyBonusActivity.class);
			i.putExtra(DailyBonusActivity.KEY_DAILY_BONUS, dailyBonus);
			mActivity.startActivityForResult(i, HomeActivity.DAILY_BONUS_CODE);
		}
	}

	protected View.OnClickListener mTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = mTabContainer.indexOfChild(v);
			onTabSelected(index);
			highlightTab(index);
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Badge clicks are ignored. parent.getAdapter() is ListView's header-wrapping adapter, so
		// positions count the header, and the header row fails the instanceof test below.
		if (mSelectedTabIndex == 1) {
			// Only allow redeem 
			Adapter adapter = parent.getAdapter();
			Object item = adapter.getItem(position);
			if (item instanceof RewardService.RewardItem) {
				if (item != null) {
					RewardService.RewardItem rewardItem = (RewardService.RewardItem) item;

					Intent offerListIntent;
					// Deals go to category selection first and every other reward type goes
					// straight to the offer list; both carry the item under "offer_type" with
					// request code 144.
					if(rewardItem.getRewardId() == RewardService.OFFER_DEALS_TYPE){
						 offerListIntent = new Intent(getActivity(), CategorySelectActivity.class);
					}else{
						 offerListIntent = new Intent(getActivity(), OfferListActivity.class);						
					}
					offerListIntent.putExtra("offer_type", (Serializable) rewardItem);
					startActivityForResult(offerListIntent, 144);
				}
			}
		}
	}

	/**
	 * The popup lists expert categories followed by expert brands and drops down from the tapped
	 * icon. Both arrays must be non-null.
	 */
	private View.OnClickListener userExpertiseClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mUser != null) {

				ArrayList<FeedItem> list = new ArrayList<FeedItem>();
				for (int i = 0; i < mUser.expertCategories.length; i++)
					list.add(mUser.expertCategories[i]);

				for (int i = 0; i < mUser.expertBrands.length; i++)
					list.add(mUser.expertBrands[i]);

				mCategoryPopup.setExpertise(list);
				mCategoryPopup.showAsDropDown(v);
			}
		}
	};
}
