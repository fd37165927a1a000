package com.zalberen.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.zalberen.R;
import com.zalberen.gcm.GCMReceiver;
import com.zalberen.io.model.Badge;
import com.zalberen.io.model.Brand;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.FeedType;
import com.zalberen.io.model.Mission;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.BaseErrorHandler;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.AuthenticateActivity;
import com.zalberen.ui.BaseActivity;
import com.zalberen.ui.LoginStatusDispatcher;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.NavigationCallback;
import com.zalberen.ui.ZalberenLoginListener;
import com.zalberen.ui.fragments.BackFragmentHandler;
import com.zalberen.ui.fragments.BadgeDetailsFragment;
import com.zalberen.ui.fragments.BrandProfileFragment;
import com.zalberen.ui.fragments.CategoryProfileFragment;
import com.zalberen.ui.fragments.ExploreFilterFragment;
import com.zalberen.ui.fragments.FilteredPostFragment;
import com.zalberen.ui.fragments.FindFriendsFragment;
import com.zalberen.ui.fragments.FollowerFragment;
import com.zalberen.ui.fragments.HomeFragment;
import com.zalberen.ui.fragments.MenuFragment;
import com.zalberen.ui.fragments.MissionDetailFragment;
import com.zalberen.ui.fragments.MissionListFragment;
import com.zalberen.ui.fragments.NotificationFragment;
import com.zalberen.ui.fragments.StoryDetailFragment;
import com.zalberen.ui.fragments.UserProfileFragment;
import com.zalberen.ui.fragments.YapCommentFragment;
import com.zalberen.ui.view.CoinAnimationPopupWindow;
import com.zalberen.ui.view.UserClickedListener;

/**
 * The home shell: a tab bar (home, missions, yap button, explore, activity), the side menu and
 * the fragment container that MainNavigationHandler drives. Opens feed items and users' follower
 * lists, asks for a login and shows the unread notification count that GCMReceiver broadcasts.
 */
public class HomeActivity extends BaseActivity implements NavigationCallback,
		MainNavigationHandler.FeedItemDisplayer, LoginStatusDispatcher, View.OnClickListener, UserClickedListener {

	private static final String SELECTED_TAB = "selected_tab";
	private static final String UNREAD_COUNT_ACTION = "com.zalberen.notifications.UNREADCOUNT";
	/**
	 * Request code of the composer and the re-yap; a success refreshes the home feed.
	 */
	private static final int YAP_CODE = 40;
	/**
	 * Request code of the daily bonus that RewardsFragment opens; a claim reloads the user's coins.
	 */
	public static final int DAILY_BONUS_CODE = 132;

	private MainNavigationHandler mNavigationHandler;
	private MenuFragment mMenuFragment;
	private DrawerLayout mDrawerLayout;
	private View mTabBar;
	private ImageView mYapButton;
	private TextView mActivityCountView;
	private ZalberenLoginListener mLoginListener;

	private BroadcastReceiver mUnreadCountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setActivityNotification(GCMReceiver.getNotificationCountFromPayload(intent.getExtras()));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// Shows the icon that MainNavigationHandler switches between menu and back.
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.home_drawer);
		mTabBar = findViewById(R.id.home_tab_bar);
		mActivityCountView = (TextView) findViewById(R.id.activity_count);
		mYapButton = (ImageView) findViewById(R.id.yap_button);
		mYapButton.setOnClickListener(this);

		mNavigationHandler = new MainNavigationHandler(this, R.id.home_content);
		int[] tabs = {MainNavigationHandler.HOME_TAB, MainNavigationHandler.MISSIONS_TAB,
				MainNavigationHandler.EXPLORE_TAB, MainNavigationHandler.ACTIVITY_TAB};
		for (int tab : tabs) {
			mNavigationHandler.getNavigationItem(tab).mTabView.setOnClickListener(this);
		}

		mMenuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.home_menu);
		if (mMenuFragment == null) {
			mMenuFragment = MenuFragment.newInstance();
			getSupportFragmentManager().beginTransaction().add(R.id.home_menu, mMenuFragment).commit();
		}
		mNavigationHandler.setNavigationItemSelected(getIntent().getIntExtra(SELECTED_TAB, MainNavigationHandler.HOME_TAB));
		openLinkedEntity(getIntent().getStringExtra(GetStartedActivity.LAUNCH_ENTITY_KEY),
				getIntent().getStringExtra(GetStartedActivity.LAUNCH_ENTITY_VALUE));

		registerReceiver(mUnreadCountReceiver, new IntentFilter(UNREAD_COUNT_ACTION), Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guests get sign-up and login rows; a login made anywhere shows the user's rows.
		mMenuFragment.setMenuList(ZalberenWebService.getInstance(this).isUserLoggedIn()
				? mNavigationHandler.mMenuItems : mNavigationHandler.mExploreMenuItems);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mUnreadCountReceiver);
		super.onDestroy();
	}

	/**
	 * A link's key names a feed type (as the service's EntityKey does) or a hashtag, and its value
	 * the id.
	 */
	private void openLinkedEntity(String key, String value) {
		if ("hashtag".equalsIgnoreCase(key) && value != null && TextUtils.isDigitsOnly(value)) {
			// A hashtag's link carries only its id, so the list has no title.
			navigateTo(FilteredPostFragment.newHashtagInstance(Long.parseLong(value), null));
		} else if (key != null && value != null && TextUtils.isDigitsOnly(value)) {
			for (FeedType type : FeedType.values()) {
				if (type.name().equalsIgnoreCase(key)) {
					onDisplayFeedItem(Long.parseLong(value), type);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// At a tab's root the home icon opens the side menu; in a pushed screen it goes back.
		if (item.getItemId() == android.R.id.home && !mNavigationHandler.hasBackStack()) {
			mDrawerLayout.openDrawer(GravityCompat.START);
			return true;
		} else if (item.getItemId() == R.id.menu_invite) {
			// The own profile's invite item: find friends to follow among contacts and networks.
			navigateTo(new FindFriendsFragment());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Fragment current = mNavigationHandler.getCurrentFragment();
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawers();
		} else if (!(current instanceof BackFragmentHandler) || !((BackFragmentHandler) current).onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mYapButton) {
			Intent intent = new Intent(this, YapCreationActivity.class);
			Fragment current = mNavigationHandler.getCurrentFragment();
			// On a mission's screen the button reads "go" and yaps for that mission.
			if (current instanceof MissionDetailFragment) {
				intent.putExtra(MissionDetailFragment.MISSION_OBJECT, ((MissionDetailFragment) current).getMission());
			}
			startActivityForResult(intent, YAP_CODE);
		} else {
			MainNavigationHandler.NavigationItem item = (MainNavigationHandler.NavigationItem) v.getTag();
			if (item == mNavigationHandler.mSelectedItem && !mNavigationHandler.hasBackStack()) {
				reloadTab(item.mFragment);
			} else {
				navigateToItem(item);
			}
		}
	}

	/**
	 * Tapping the tab on show again takes its list back to the top and reloads it.
	 */
	private void reloadTab(Fragment tab) {
		if (tab instanceof HomeFragment) {
			((HomeFragment) tab).refreshToTop();
		} else if (tab instanceof MissionListFragment) {
			((MissionListFragment) tab).resetAndReload();
		} else if (tab instanceof ExploreFilterFragment) {
			((ExploreFilterFragment) tab).scrollToTop();
		} else if (tab instanceof NotificationFragment) {
			((NotificationFragment) tab).refreshToTop(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == YAP_CODE) {
			Fragment home = mNavigationHandler.getNavigationItem(MainNavigationHandler.HOME_TAB).mFragment;
			if (home != null) {
				home.onActivityResult(requestCode, resultCode, data);
			}
		} else if (requestCode == AuthenticateActivity.LOGIN_CODE && mLoginListener != null) {
			mLoginListener.userLoggedinStatusChanged(resultCode == RESULT_OK);
			mLoginListener = null;
		} else if (requestCode == DAILY_BONUS_CODE && resultCode == RESULT_OK) {
			UserService.getLoggedUser(new Response.Listener<ZalberenResponse<User>>() {
				@Override
				public void onResponse(ZalberenResponse<User> response) {
					mMenuFragment.setMenuList(mNavigationHandler.mMenuItems);
				}
			}, new BaseErrorHandler(this));
		}
	}

	@Override
	public void navigateTo(Fragment destination) {
		mDrawerLayout.closeDrawers();
		mNavigationHandler.addFragment(destination);
	}

	@Override
	public void navigateToItem(int index) {
		navigateToItem(mNavigationHandler.getNavigationItem(index));
	}

	@Override
	public void navigateToItem(MainNavigationHandler.NavigationItem item) {
		mDrawerLayout.closeDrawers();
		if (item == mNavigationHandler.getNavigationItem(MainNavigationHandler.LOGIN)) {
			startActivityForResult(new Intent(this, LoginActivity.class), AuthenticateActivity.LOGIN_CODE);
		} else if (item == mNavigationHandler.getNavigationItem(MainNavigationHandler.SIGNUP)) {
			startActivityForResult(new Intent(this, SignUpActivity.class), AuthenticateActivity.REGISTRATION_CODE);
		} else {
			mNavigationHandler.setNavigationItemSelected(item, true);
		}
	}

	@Override
	public void onDisplayFeedItem(long itemId, FeedType feedType) {
		switch (feedType) {
			case User:
			case CommunityLeader:
				navigateTo(UserProfileFragment.newInstance(itemId));
				break;
			case Brand:
				navigateTo(BrandProfileFragment.newInstance(itemId));
				break;
			case Category:
				navigateTo(CategoryProfileFragment.newInstance(itemId));
				break;
			case Mission:
				navigateTo(MissionDetailFragment.newInstance(itemId));
				break;
			case Story:
				navigateTo(StoryDetailFragment.newInstance(itemId));
				break;
			case Post:
			case ReYap:
				navigateTo(YapCommentFragment.newInstance(feedType, itemId));
				break;
			default:
				break;
		}
	}

	@Override
	public void onDisplayFeedItem(FeedItem item) {
		switch (item.getFeedType()) {
			case Brand:
				navigateTo(BrandProfileFragment.newInstance((Brand) item));
				break;
			case Category:
				navigateTo(CategoryProfileFragment.newInstance((Category) item));
				break;
			case Mission:
				navigateTo(MissionDetailFragment.newInstance((Mission) item));
				break;
			case Story:
				navigateTo(StoryDetailFragment.newInstance((StorySliverData) item));
				break;
			case Badge:
				navigateTo(BadgeDetailsFragment.newInstance((Badge) item));
				break;
			case Post:
			case ReYap:
				commentForFeedItem(item);
				break;
			default:
				onDisplayFeedItem(item.getFeedId(), item.getFeedType());
				break;
		}
	}

	@Override
	public void onUserClicked(long userId) {
		onDisplayFeedItem(userId, FeedType.User);
	}

	/**
	 * Opens the user's followers, or with the second flag the users the user follows.
	 */
	@Override
	public void onUserFollowerClicked(User user, boolean showFollowing) {
		navigateTo(FollowerFragment.newInstance(user, showFollowing));
	}

	@Override
	public void commentForFeedItem(FeedItem item) {
		navigateTo(YapCommentFragment.newInstance(item));
	}

	@Override
	public void setLoginListener(ZalberenLoginListener loginListener) {
		mLoginListener = loginListener;
	}

	@Override
	public void loginForResult() {
		startActivityForResult(new Intent(this, NeedSigninPopupActivity.class), AuthenticateActivity.LOGIN_CODE);
	}

	public ImageView getYapButton() {
		return mYapButton;
	}

	public void hideTabBar() {
		mTabBar.setVisibility(View.GONE);
	}

	public void showTabBar() {
		mTabBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the unread count on the activity tab; 0 hides it.
	 */
	public void setActivityNotification(int count) {
		mActivityCountView.setText(String.valueOf(count));
		mActivityCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Plays the coin explosion over the screen after coins were earned.
	 */
	public void showAnimation() {
		CoinAnimationPopupWindow.showCoinExplosion(mTabBar);
	}
}
