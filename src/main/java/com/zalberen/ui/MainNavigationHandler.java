/*
 * Drives the main screen's navigation: a fixed set of NavigationItems keyed by the tab constants,
 * each with a fragment class, icon, title and optional tab view. Selecting an item detaches the
 * previous root fragment and attaches or creates the new one in a single container, while
 * addFragment pushes further screens on the FragmentManager back stack. When the user leaves an
 * item, its pushed fragments are saved for that item and re-added when it is selected again.
 * Back-stack changes switch the action bar between the back arrow and the home state.
 */
package com.zalberen.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.View;

import com.zalberen.R;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.CommonPostFeedItem;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.FeedType;
import com.zalberen.ui.fragments.ExploreFilterFragment;
import com.zalberen.ui.fragments.HomeFragment;
import com.zalberen.ui.fragments.InviteFragment;
import com.zalberen.ui.fragments.MissionListFragment;
import com.zalberen.ui.fragments.NotificationFragment;
import com.zalberen.ui.fragments.RewardsFragment;
import com.zalberen.ui.fragments.UserProfileFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainNavigationHandler implements FragmentManager.OnBackStackChangedListener {

	/**
	 * These constants are the keys of mNavigationMenuItems; getNavigationItemIndex needs them to
	 * run from 0 to 8 without gaps.
	 */
	public static final int PROFILE_TAB = 0;
	public static final int HOME_TAB = 1;
	public static final int MISSIONS_TAB = 2;
	public static final int REWARDS_TAB = 3;
	public static final int EXPLORE_TAB = 4;
	public static final int ACTIVITY_TAB = 5;
	public static final int INVITE = 6;
	public static final int SIGNUP = 7;
	public static final int LOGIN = 8;

	private ActionBarActivity mActivity;

	/**
	 * Side menu: Rewards then Invite, the same objects held in mNavigationMenuItems.
	 */
	public List<NavigationItem> mMenuItems;
	/**
	 * Explore menu: Rewards, Signup, Login.
	 */
	public List<NavigationItem> mExploreMenuItems;
	public SparseArray<NavigationItem> mNavigationMenuItems;

	/**
	 * Null until the first selection; getSelectedIndex returns -1 while it is null.
	 */
	public NavigationItem mSelectedItem;

	/**
	 * True while the home title and icon are shown; showBackActionBar clears it and
	 * onBackStackChanged sets it again.
	 */
	private boolean mHomeButtonDisplayed = true;
	private int mContainerId;

	//This is the fragment backstack. It is used when the fragments belonging to each menu option need
	// to be kept, so they can be restored when the user selects the option again.
	HashMap<NavigationItem, List<Fragment>> navigationBackStacks;
	/**
	 * Fragments added through addFragment, keyed by simple class name, which is also their
	 * back-stack entry name. Two fragments of one class share a key, so only the latest is kept.
	 */
	HashMap<String, Fragment> fragmentsMap;

	public static class NavigationItem {
		public Class<? extends Fragment> clazz;

		public int menuTitle;
		public int menuIcon;

		/**
		 * Root fragment of this item, created or found on first selection and reused afterwards.
		 */
		public Fragment mFragment;
		public View mTabView;
		public boolean isSelected = false;
		/**
		 * -1 unless set by a constructor.
		 */
		public int menuAction = -1;
		/**
		 * Defaults to menuIcon unless the six-argument constructor sets it.
		 */
		public int sideMenuIcon;

		public NavigationItem(int menuIcon, int menuTitle, Class<? extends Fragment> clazz) {
			this.menuIcon = menuIcon;
			this.menuTitle = menuTitle;
			this.clazz = clazz;
			this.sideMenuIcon = menuIcon;
		}

		public NavigationItem(Class<? extends Fragment> clazz) {
			this.clazz = clazz;
		}

		public NavigationItem(int menuIcon, int menuTitle, Class<? extends Fragment> clazz, View view, int menuAction) {
			this(menuIcon, menuTitle, clazz, view);
			this.menuAction = menuAction;
		}

		public NavigationItem(int menuIcon, int menuTitle, Class<? extends Fragment> clazz, View view, int menuAction, int sideMenuIcon) {
			this(menuIcon, menuTitle, clazz, view, menuAction);
			this.sideMenuIcon = sideMenuIcon;
		}

		public NavigationItem(int menuIcon, int menuTitle, Class<? extends Fragment> clazz, View view) {
			this(menuIcon, menuTitle, clazz);
			this.mTabView = view;
			// Tags the tab view with its item so code holding the view can get the item back with
			// getTag.
			if (this.mTabView != null) {
				this.mTabView.setTag(this);
			}
		}

		public void setSelected(boolean selected) {
			if (mTabView != null) {
				mTabView.setSelected(selected);
			}
			// Only on selection is a fragment implementing PostResumeListener told it was resumed
			// through navigation.
			if (selected && (mFragment != null && mFragment instanceof PostResumeListener)) {
				((PostResumeListener) mFragment).setPostResumeState(selected);
			}
			this.isSelected = selected;
		}
	}

	public MainNavigationHandler(ActionBarActivity activity, int containerId) {
		mActivity = activity;
		// Registers for back-stack changes so the action bar can go back to the home state.
		mActivity.getSupportFragmentManager().addOnBackStackChangedListener(this);
		mContainerId = containerId;
		// Must run before the two list builders, which read from the sparse array; tab views are
		// looked up here, so the activity's layout must already be set.
		generateNavigationItems();
		mMenuItems = generateMenuItems();
		mExploreMenuItems = generateExploreMenuItems();
		navigationBackStacks = new HashMap<NavigationItem, List<Fragment>>();
		fragmentsMap = new HashMap<String, Fragment>();

	}

	private void generateNavigationItems() {
		mNavigationMenuItems = new SparseArray<NavigationItem>();
		mNavigationMenuItems.put(HOME_TAB, new NavigationItem(R.drawable.button_home_selector, R.string.menu_item_home, HomeFragment.class, mActivity.findViewById(R.id.home_tab), R.drawable.side_menu_search, R.drawable.side_menu_home));
		mNavigationMenuItems.put(MISSIONS_TAB, new NavigationItem(R.drawable.button_menu_missions, R.string.menu_item_missions, MissionListFragment.class, mActivity.findViewById(R.id.missions_tab), -1, R.drawable.side_menu_missions));
		// Rewards, Profile and Invite have no tab view; Signup and Login below have no fragment
		// class.
		mNavigationMenuItems.put(REWARDS_TAB, new NavigationItem(R.drawable.side_menu_rewards, R.string.menu_item_rewards, RewardsFragment.class));
		mNavigationMenuItems.put(EXPLORE_TAB, new NavigationItem(R.drawable.button_menu_explore, R.string.menu_item_explore, ExploreFilterFragment.class, mActivity.findViewById(R.id.explore_tab), -1, R.drawable.side_menu_explore));
		mNavigationMenuItems.put(ACTIVITY_TAB, new NavigationItem(R.drawable.button_activity_selector, R.string.menu_item_activity, NotificationFragment.class, mActivity.findViewById(R.id.activity_container), -1, R.drawable.side_menu_activity));
		mNavigationMenuItems.put(PROFILE_TAB, new NavigationItem(R.drawable.side_menu_profile, R.string.menu_item_profile, UserProfileFragment.class));
		mNavigationMenuItems.put(INVITE, new NavigationItem(R.drawable.side_menu_invite, R.string.menu_item_invite, InviteFragment.class));
		mNavigationMenuItems.put(SIGNUP, new NavigationItem(R.drawable.icon_signup, R.string.signup_button, null));
		mNavigationMenuItems.put(LOGIN, new NavigationItem(R.drawable.icon_signup, R.string.login_button, null));
	}

	private List<NavigationItem> generateExploreMenuItems() {
		List<NavigationItem> items = new ArrayList<NavigationItem>();
		items.add(mNavigationMenuItems.get(REWARDS_TAB));
		items.add(mNavigationMenuItems.get(SIGNUP));
		items.add(mNavigationMenuItems.get(LOGIN));
		return items;
	}

	private List<NavigationItem> generateMenuItems() {
		List<NavigationItem> items = new ArrayList<NavigationItem>();
		items.add(mNavigationMenuItems.get(REWARDS_TAB));
		items.add(mNavigationMenuItems.get(INVITE));
		return items;
	}

	public int getNavigationItemIndex(NavigationItem item) {
		// Walks keys 0..size-1, which matches the nine contiguous keys; the item stored under
		// MISSIONS_TAB is found at i = 2, and a null or unknown item gives -1.
		for (int i = 0; i < mNavigationMenuItems.size(); i++) {
			if (mNavigationMenuItems.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public NavigationItem getNavigationItem(int index) {
		return mNavigationMenuItems.get(index);
	}

	public void setNavigationItemSelected(final int index) {
		setNavigationItemSelected(index, true);
	}

	public void setNavigationItemSelected(final int index, boolean restoreBackStack) {
		// -1 means no selection and is ignored.
		if (index != -1) {
			NavigationItem item = mNavigationMenuItems.get(index);
			setNavigationItemSelected(item, restoreBackStack);
		}
	}

	public void addFragment(Fragment fragment) {
		FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The simple class name serves as the fragment tag, the back-stack entry name and the
		// fragmentsMap key.
		String tag = fragment.getClass().getSimpleName();
		// Pushed screens show the back arrow with an empty title.
		showBackActionBar();
		//This assumes the last fragment added will always be selected.
		ft.replace(mContainerId, fragment, tag);
		ft.addToBackStack(tag);
		ft.commit();
		// Kept so saveBackStack can turn back-stack entry names into fragments.
		fragmentsMap.put(tag, fragment);
	}

	private void saveBackStack() {
		// An empty stack saves nothing; entries whose name is not in fragmentsMap are skipped, and
		// order runs from bottom to top.
		if (hasBackStack()) {
			//Save backstack
			FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
			List<Fragment> navigationBackstack = new ArrayList<Fragment>();
			navigationBackStacks.put(mSelectedItem, navigationBackstack);
			for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
				FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
				String fragmentTag = entry.getName();
				Fragment fragment = fragmentsMap.get(fragmentTag);
				if (fragment != null) {
					navigationBackstack.add(fragment);
				}
			}
		}
	}

	public boolean clearBackStack() {
		if (hasBackStack()) {
			FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
			// Popping inclusively from the first entry empties the whole stack at once, so the
			// next transaction starts at the root fragment.
			int rootEntryId = fragmentManager.getBackStackEntryAt(0).getId();
			fragmentManager.popBackStackImmediate(rootEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			return true;
		}

		return false;
	}

	private void restoreBackStack(NavigationItem navItem) {
		if (navigationBackStacks.containsKey(navItem)) {
			List<Fragment> fragments = navigationBackStacks.get(navItem);
			// Fragments are re-added bottom first through addFragment, so each becomes a new
			// back-stack entry and the last one is shown.
			for (Fragment fragment : fragments) {
				addFragment(fragment);
			}
		}
	}

	public void setNavigationItemSelected(final NavigationItem navItem, boolean restoreBackStack) {
		// Reselecting the current item with an empty stack does nothing; reselecting it with a
		// stack pops back to its root without saving. Example: on Home with A and B pushed,
		// choosing Missions saves [A, B] for Home, empties the stack, detaches Home and shows
		// Missions; choosing Home later re-adds A and then B.
		if (mSelectedItem != navItem || hasBackStack()) {
			//Save the current backstack of the item being left, then clear it
			if (mSelectedItem != navItem) {
				saveBackStack();
			}
			clearBackStack();
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			if (mSelectedItem != null) {
				mSelectedItem.setSelected(false);
				if (mSelectedItem.mFragment != null) {
					ft.detach(mSelectedItem.mFragment);
				}
			}

			if (navItem.mFragment == null) {
				// The fragment may already exist under its tag in the FragmentManager; a new one
				// is created only when none is found.
				navItem.mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(navItem.clazz.getSimpleName());
				if (navItem.mFragment == null) {
					navItem.mFragment = Fragment.instantiate(mActivity, navItem.clazz.getName(), null);
					ft.add(mContainerId, navItem.mFragment, navItem.clazz.getSimpleName());
				} else if (navItem.mFragment.isDetached()){
					ft.attach(navItem.mFragment);
				}
			} else {
				ft.attach(navItem.mFragment);
			}

			navItem.setSelected(true);
			mSelectedItem = navItem;
			// Committed before the restore so the root is in place under the re-added fragments.
			ft.commit();

			// The title goes to the custom title view when the activity offers one, else to the
			// standard action bar title.
			if (mSelectedItem.menuTitle != -1) {
				if (mActivity instanceof CustomTitleActionBarListener) {
					((CustomTitleActionBarListener) mActivity).setCustomTitle(mSelectedItem.menuTitle);
				} else {
					mActivity.getSupportActionBar().setTitle(mSelectedItem.menuTitle);
				}
			}

			if (restoreBackStack) {
				restoreBackStack(navItem);
			}
			// A saved stack is used at most once; with restoreBackStack false it is simply
			// discarded.
			navigationBackStacks.remove(navItem);
		}
	}

	private void showBackActionBar() {
		ActionBar actionBar = mActivity.getSupportActionBar();
		if (mActivity instanceof CustomTitleActionBarListener) {
			((CustomTitleActionBarListener) mActivity).setCustomTitle("");
		} else {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle("");
		}
		actionBar.setIcon(R.drawable.button_left_arrow_white);
		mHomeButtonDisplayed = false;
	}

	private void showHomeActionBar() {
		ActionBar actionBar = mActivity.getSupportActionBar();
		if (mSelectedItem != null) {
			if (mSelectedItem.menuTitle != -1) {
				if (mActivity instanceof CustomTitleActionBarListener) {
					((CustomTitleActionBarListener) mActivity).setCustomTitle(mSelectedItem.menuTitle);
				} else {
					actionBar.setDisplayShowTitleEnabled(true);
					actionBar.setTitle(mSelectedItem.menuTitle);
				}
			}

			if (mSelectedItem.mTabView != null) {
				mSelectedItem.mTabView.setSelected(true);
			}
			mSelectedItem.isSelected = true;
		}
		// The home state shows the profile icon in place of the back arrow.
		actionBar.setIcon(R.drawable.icon_profile_white);
	}

	public boolean hasBackStack() {
		return mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0;
	}

	public Fragment getCurrentFragment() {
		// Returns whatever fills the container now: the top pushed fragment, or the selected root.
		return mActivity.getSupportFragmentManager().findFragmentById(mContainerId);
	}

	@Override
	public void onBackStackChanged() {
		// Acts only when the stack has just emptied after a pushed screen switched to the back
		// state.
		if (!hasBackStack() && !mHomeButtonDisplayed) {
			showHomeActionBar();
			mHomeButtonDisplayed = true;
		}
	}

	public int getSelectedIndex() {
		return getNavigationItemIndex(mSelectedItem);
	}

	public static interface FeedItemDisplayer {
		public void onDisplayFeedItem(long itemId, FeedType feedType);

		public void onDisplayFeedItem(FeedItem item);

		public void commentForFeedItem(FeedItem item);
	}

	public static interface CategoryYapDisplayer {

		public void displayYapForCategory(CommonPostFeedItem item, Category category);
	}
}
