/*
 * Shows one user's profile: onCreate fetches the user by id through UserService, and the response
 * fills the header (counts, description, info pages, coin total, follow or edit button) and builds
 * the badge, yap and story tab adapters. When the id is the logged user's, that user is used at
 * once, a new-story header is added to the stories grid, and a flagged resume refetches the logged
 * user. For other users, the options menu opens a dialog to block or unblock, copy the profile
 * link or report abuse. The fields mUser, userId, isSelf and the single dialog field are shared by
 * the lifecycle methods, the network callbacks and the click listeners. The fetch can return
 * before or after the view exists, so both onResponse and onViewCreated may fill the header.
 */
package com.zalberen.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.PreferencesManager;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.AuthenticateActivity;
import com.zalberen.ui.NavigationCallback;
import com.zalberen.ui.PostResumeListener;
import com.zalberen.ui.activities.NeedSigninPopupActivity;
import com.zalberen.ui.activities.StoryNewActivity;
import com.zalberen.ui.adapter.BadgeItemsAdapter;
import com.zalberen.ui.adapter.FollowListener;
import com.zalberen.ui.adapter.GridViewAdapter;
import com.zalberen.ui.adapter.RefreshAdapter;
import com.zalberen.ui.adapter.StoryAdapter;
import com.zalberen.ui.adapter.YapAdapter;
import com.zalberen.ui.view.ExploreSliverView;
import com.zalberen.ui.view.FavoriteBrandView;
import com.zalberen.ui.view.UserClickedListener;
import com.zalberen.ui.view.UserExpertisePopup;
import com.zalberen.util.ViewUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment is the listener for the user fetch and the error listener for every other request
 * it sends (report, block, unblock, delete, logged-user refetch).
 */
public class UserProfileFragment extends ProfileFragment implements Response.Listener<ZalberenResponse<User>>,Response.ErrorListener,ExploreSliverView.OnEllipsisClickListener,PostResumeListener {

	public static final String USER_ID = "user_id";
	/**
	 * Stays INVALID_USER_ID (-1) only when there are no arguments and no logged user; then no
	 * fetch is made and onViewCreated may ask the user to sign in.
	 */
	private long userId = INVALID_USER_ID;
	private static final int INVALID_USER_ID = -1;
	/**
	 * Null until the fetch answers or the logged user is assigned; most handlers dereference it
	 * without a check.
	 */
	private User mUser;
	private FollowListener mFollowListener = new FollowListener();
	/**
	 * One field holds whichever dialog is showing: the more dialog, the story-action dialog or the
	 * delete progress dialog. Each show overwrites it.
	 */
	private Dialog dialog;
	private GridViewAdapter badgeGridAdapter;
	private UserExpertisePopup mCategoryPopup;

	/**
	 * Chooses between the follow and edit-profile button, whether the new-story header is added,
	 * whether a flagged resume refetches, and how the info pages are handled.
	 */
	private boolean isSelf; 

	/**
	 * Request code for StoryNewActivity, both for new stories and for edits; an OK result
	 * refreshes the top of the stories tab.
	 */
	public static final int STORY_CODE = 1552;
	private View mNewStoryView;
	/**
	 * Set through setPostResumeState and used up by the next onResume.
	 */
	private boolean mPostResumeState=false;
	private TextView totalCoinTextView;

	/**
	 * Dereferences the logged user, so it needs one to be signed in.
	 */
	public static UserProfileFragment newInstance() {
		return newInstance(ZalberenApplication.getInstance().getLoggedUser().userId);
	}

	/**
	 * Every button first dismisses the current dialog; cancel falls through to default and does
	 * nothing else. The story dialog reuses this listener for its cancel button.
	 */
	@SuppressLint("NewApi")
	private View.OnClickListener mDialogOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			switch (v.getId()) {
			case R.id.blockUserBtn:
				showBlockDialog();
				break;
			case R.id.shareUserBtn:
				ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				// The user's public URL is placed on the clipboard as plain text labelled "User
				// link".
				ClipData clip = ClipData.newPlainText("User link", mUser.publicUrl);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.link_copied), Toast.LENGTH_SHORT).show();
				
				break;
			case R.id.reportAbuseBtn:
				showReportAbuseDialog();
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * The prompt is formatted with the user name; OK sends the report through
	 * reportAbuseClickedListener.
	 */
	protected void showReportAbuseDialog() {
		String message = String.format(mActivity.getString(R.string.report_abuse_prompt), mUser.userName);
		ViewUtils.showDialog(mActivity, message,
				mActivity.getString(R.string.ok),
				mActivity.getString(R.string.cancel),
				reportAbuseClickedListener);
	}
	
	/**
	 * The prompt follows the current isBlocked flag, and blockUserClickedListener then sends the
	 * opposite request.
	 */
	protected void showBlockDialog() {
		String message ;
		if(mUser.isBlocked){
			message = String.format(mActivity.getString(R.string.unblock_user_prompt), mUser.userName);
		}else{
			message = String.format(mActivity.getString(R.string.block_user_prompt), mUser.userName);
		}

		ViewUtils.showDialog(mActivity, message,
				mActivity.getString(R.string.ok),
				mActivity.getString(R.string.cancel),
				blockUserClickedListener);
	}

	/**
	 * The id goes into the arguments bundle, which onCreate reads back.
	 */
	public static UserProfileFragment newInstance(long userId) {
		UserProfileFragment userFragment = new UserProfileFragment();
		Bundle args = new Bundle();
		args.putLong(USER_ID, userId);
		userFragment.setArguments(args);
		return userFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		User loggedUser = ZalberenApplication.getInstance().getLoggedUser();
		// newInstance always sets the USER_ID argument; without arguments the logged user's id is
		// the fallback.
		if (getArguments() != null) {
			userId = getArguments().getLong(USER_ID);
		} else if (loggedUser != null) {
			userId = loggedUser.userId;
		}

		// The fetch and progress indicator run only for a valid id; mActivity is taken from
		// getActivity() if it is not set yet.
		if(INVALID_USER_ID !=  userId){
			UserService.getUser(userId, this, this);
			if (mActivity == null) {
				mActivity = ((ActionBarActivity) getActivity());
			}
			if (mActivity != null) {
				mActivity.setSupportProgressBarIndeterminateVisibility(true);
			}
		}

		// Each creation starts with no pending post-resume refetch.
		mPostResumeState = false;
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		User loggeduser = ZalberenApplication.getInstance().getLoggedUser();
		
		// other users' profiles get the "more" menu
		if (loggeduser != null && userId != loggeduser.userId) {
			inflater.inflate(R.menu.menu_more, menu);
		} else {
			inflater.inflate(R.menu.menu_invite, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);	
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 	
		int menuId = item.getItemId();
		boolean consumed = false;
		switch (menuId) {
		case R.id.menu_home_more:
			// Every button of the dialog reads the user, so it opens only once the user has arrived.
			if (mUser != null) {
				createMoreDialog();
			}
			consumed = true;
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;

	}

	/**
	 * The block button reads "unblock" when the user is already blocked. All four buttons go to
	 * mDialogOnClickListener, which dismisses the dialog through the dialog field.
	 */
	private void createMoreDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

		LayoutInflater inflater = mActivity.getLayoutInflater();

		View view = inflater.inflate(R.layout.dialog_user_profile_more, null);
		builder.setView(view);

		view.findViewById(R.id.cancel_btn).setOnClickListener(mDialogOnClickListener);
		view.findViewById(R.id.shareUserBtn).setOnClickListener(mDialogOnClickListener);
		view.findViewById(R.id.reportAbuseBtn).setOnClickListener(mDialogOnClickListener);
		Button blockButton = (Button) view.findViewById(R.id.blockUserBtn);
		if(mUser.isBlocked){
			blockButton.setText(R.string.unblock_user);
		}
		blockButton.setOnClickListener(mDialogOnClickListener);
		dialog = builder.create();
		dialog.show();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View userProfile = super.onCreateView(inflater, container, savedInstanceState);
		// Tabs are added in the same order as initAdapters adds its adapters: badges, yaps,
		// stories.
		addTab(R.string.badge_tab);
		addTab(R.string.yaps_tab);
		addTab(R.string.stories_tab);
		totalCoinTextView = (TextView) userProfile.findViewById(R.id.totalCointTextView);
		totalCoinTextView.setVisibility(View.VISIBLE);
		
		totalCoinTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// The coin-history URL is built by formatting the stored auth token into the
				// url_coin_history string, then opened in a BrowserFragment; the cast assumes the
				// activity implements NavigationCallback.
				String token = PreferencesManager.getInstance(mActivity).getValue("auth_token");
				String url = String.format(getResources().getString(R.string.url_coin_history),token);
				((NavigationCallback) mActivity).navigateTo(BrowserFragment.newInstance(mActivity, url));
			}
		});
		return userProfile;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCategoryPopup = new UserExpertisePopup(getActivity());
		mExpertImageView.setOnClickListener(userExpertiseClicked);

		// On one's own profile the logged user is shown at once, without waiting for the fetch.
		if (ZalberenApplication.getInstance().getLoggedUser() != null
				&& userId == ZalberenApplication.getInstance().getLoggedUser().userId) {
			mUser = ZalberenApplication.getInstance().getLoggedUser();
			isSelf = true;
			initNewStoryView();
		}else{
			isSelf = false;
		}
		if (mUser != null) {
			populateData();
		}else{
			// Tabs stay hidden and disabled until populateData runs.
			mTabContainer.setEnabled(false);
			mTabContainer.setVisibility(View.INVISIBLE);
			// need to sign in if not logged in
			if(!ZalberenWebService.getInstance(mActivity).isUserLoggedIn() && userId == INVALID_USER_ID){
				Intent i = new Intent(mActivity, NeedSigninPopupActivity.class);
				startActivityForResult(i, AuthenticateActivity.LOGIN_CODE);
			}
		}
		setTitle();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful login the fragment switches to the newly logged user and builds its
		// adapters and header.
		if(requestCode == AuthenticateActivity.LOGIN_CODE){
			if(resultCode == Activity.RESULT_OK){
				// logged in successfully
				// populate the data with logged in user.

				mUser = ZalberenApplication.getInstance().getLoggedUser();
				userId = mUser.userId;
				isSelf = true;
				initAdapters();
				populateData();
			}
		}else if(requestCode == STORY_CODE && resultCode == Activity.RESULT_OK){
			// Index 2 is the stories grid, the third adapter initAdapters adds. It is unwrapped to
			// its RefreshAdapter so new or edited stories appear at the top.
			RefreshAdapter<?> mStoryAdapter = (RefreshAdapter<?>) ((GridViewAdapter) mAdapterList.get(2)).getWrappedAdapter();
			mStoryAdapter.refreshTop();
		}
	}

	private void initNewStoryView() {
		// The header is inflated once per view; onDestroyView clears it so the next view inflates
		// a fresh one against its own list.
		if(mNewStoryView == null){
			mNewStoryView = LayoutInflater.from(mActivity).inflate(R.layout.layout_new_story, mFeedListView, false);
			mNewStoryView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent storyNewIntent = new Intent(getActivity(), StoryNewActivity.class);
					startActivityForResult(storyNewIntent,STORY_CODE);
				}
			});
		}
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
		
		setTitle();
		// The refetch runs only on one's own profile, and the flag is cleared so later resumes do
		// not repeat it.
		if(mPostResumeState && isSelf){
			onPostResume();
			mPostResumeState = false;
		}
	}

	/**
	 * Scrolls to the top and asks for the logged user again. The adapters are cleared and the
	 * progress indicator shown before the Volley reply arrives; errors go to onErrorResponse.
	 */
	private void onPostResume() {
		mFeedListView.setSelection(0);
		UserService.getLoggedUser(new Response.Listener<ZalberenResponse<User>>() {

			@Override
			public void onResponse(ZalberenResponse<User> response) {
				// A reply that reaches a detached fragment is dropped.
				if (getActivity() != null) {
					mActivity.setSupportProgressBarIndeterminateVisibility(false);
					mUser= response.response.data;
					userId = mUser.userId;
					populateData();
				}

			}
		},this);

		clearAdapters();
		mActivity.setSupportProgressBarIndeterminateVisibility(true);
	}

	private void setTitle() {
		// Does nothing until mUser is known; it is called again from onResume and onResponse.
		if(mUser != null)
		setTitle("@"+mUser.userName);
	}

	/**
	 * For other users the button is tagged with the user for FollowListener and starts in the
	 * not-following state. On one's own profile it becomes an edit-profile button.
	 */
	private void setupFollowButton() {
		if (!isSelf) {
			mFollowButton.setTag(mUser);
			FollowListener.setFollowState(false, mFollowButton);
			mFollowButton.setOnClickListener(mFollowListener);
		} else {
			mFollowButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_settings,0, 0, 0);
			mFollowButton.setText(R.string.edit_profile);
			mFollowButton.setGravity(Gravity.CENTER);
			mFollowButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(mActivity instanceof NavigationCallback)
					((NavigationCallback)mActivity).navigateTo(new EditUserProfileFragment());
				}
			});
		}
	}

	/**
	 * Also true when no one is logged in; the result decides whether story cells get the ellipsis
	 * menu. It needs mUser to be set.
	 */
	private boolean isCurrentUserProfile(){
		User loggeduser = ZalberenApplication.getInstance().getLoggedUser();
		return loggeduser == null || (mUser.userId == loggeduser.userId);
	}
	
	/**
	 * Needs mUser and the header views. A count's text view becomes clickable only when that count
	 * is above zero.
	 */
	private void populateData() {
		mTabContainer.setEnabled(true);
		mTabContainer.setVisibility(View.VISIBLE);
		// Populate Follower & Following count
		setFollowing(mUser.followedCount);
		setFollowers(mUser.followersCount);
		setYapsCount(mUser.postCount);
		
		if(mUser.followedCount > 0){
			mFollowingTextView.setOnClickListener(followerClickedListener);
		}
		if(mUser.followersCount > 0){
			mFollowersTextView.setOnClickListener(followerClickedListener);
		}
		showUserDetails(mUser);
		FavoriteBrandView favoriteBrandView = (FavoriteBrandView) mFavoriteBrandContainer.findViewById(R.id.favoriteBrandView);
		favoriteBrandView.bind(mUser);

		// For other users, empty info pages are removed. With social networks but no brands, page
		// 1 is removed; with brands but no social networks, page 0 is removed; with neither, the
		// pager and indicator are hidden.
		if (!isSelf) {
			if ((mUser.socialMediaNetworks == null||mUser.socialMediaNetworks.length == 0 )
					&& (mUser.favoriteBrands == null || mUser.favoriteBrands.length == 0)) {
				mInfoPager.setVisibility(View.GONE);
				mIndicator.setVisibility(View.GONE);
			} else {
				if ((mUser.socialMediaNetworks != null && mUser.socialMediaNetworks.length != 0)) {
					if ((mUser.favoriteBrands == null || mUser.favoriteBrands.length == 0)) {
						removePage(1);
					}
				} else {
					removePage(0);
				}
			}
		}else{
			// On one's own profile every social entry stays visible, even empty ones.
			for(int i = 0;i<mSocialContainer.getChildCount();i++){
				mSocialContainer.getChildAt(i).setVisibility(View.VISIBLE);
			}
		}

		setSocialMediaLinks(mUser.socialMediaNetworks);
		if (TextUtils.isEmpty(mUser.description)) {
			mDescription2.setVisibility(View.GONE);
		} else {
			mDescription2.setText(mUser.description);
		}
		// Follow button
		setupFollowButton();
		//Format Coin Numbers
		NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
		// US grouping gives, for example, 12345 coins as "12,345".
		String formattedStr = formatter.format(mUser.totalCoins);
		totalCoinTextView.setText(formattedStr);
	}

	/**
	 * The pager is unbound while its page list shrinks and rebound afterwards, so it rebuilds from
	 * the shorter list. The indicator is hidden when fewer than two pages remain.
	 */
	private void removePage(int position) {
		mInfoPager.setAdapter(null);
		socialPageList.remove(position);
		mInfoPager.setAdapter(mSocialInfoPageAdapter);

		if (socialPageList.size() < 2) {
			mIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResponse(ZalberenResponse<User> response) {
		if (getActivity() != null) {
			mActivity.setSupportProgressBarIndeterminateVisibility(false);
			mUser = response.response.data;
			// The id requested in onCreate is written onto the returned user.
			mUser.userId = userId;
			// Adapters are built even before the view exists, but the header is filled only when
			// the list view is there. Otherwise onViewCreated fills it, since mUser is already set
			// by then.
			initAdapters();
			if(mFeedListView != null){
				populateData();
				setTitle();
			}
		}

	}

	/**
	 * Appends three adapters in order: the badge grid (3 columns, 10dp margin), yaps loaded by
	 * user id, and the stories grid (2 columns, same height, with an ellipsis menu on one's own
	 * profile).
	 */
	private void initAdapters() {
		badgeGridAdapter = new GridViewAdapter(new BadgeItemsAdapter(mActivity, mUser));
		badgeGridAdapter.setNumberOfColumns(3);
		badgeGridAdapter
		.setMargin(ViewUtils.toPixels(10, mActivity));
		mAdapterList.add(badgeGridAdapter);


		mAdapterList.add(new YapAdapter(mActivity).loadByUserId(userId));

	

		StoryAdapter storyAdapter = new StoryAdapter(mActivity)
		.loadByUserId(userId).displayAtSameHeight()
				.withEllipsis(isCurrentUserProfile(), this);

		GridViewAdapter gridViewAdapter = new GridViewAdapter(storyAdapter);
		gridViewAdapter.setNumberOfColumns(2);
		gridViewAdapter
		.setGravity(Gravity.CENTER_VERTICAL);
		gridViewAdapter
		.setMargin(ViewUtils.toPixels(10, mActivity));
		// The new-story header is added only to one's own stories grid.
		if (isSelf) {
			initNewStoryView();
			gridViewAdapter.setHeaderView(mNewStoryView);
		}
		mAdapterList.add(gridViewAdapter);

		// When the list exists, tab 1 is highlighted and the selected tab is shown with its new
		// adapter.
		if (mFeedListView != null) {
			highlightTab(1);
			onTabSelected(mSelectedTabIndex);
		}
	}

	
	
	

	@Override
	public void onErrorResponse(VolleyError error) {
		// This handler serves every request. It dismisses the dialog only when it is the delete
		// progress dialog, so menu dialogs stay open.
		if (dialog != null && dialog instanceof ProgressDialog) {
			dialog.dismiss();
		}
		mActivity.setSupportProgressBarIndeterminateVisibility(false);
		error.printStackTrace();
		// A failure reaching a detached fragment has no context to show it in.
		if (getActivity() != null) {
			Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG)
			.show();
		}
	}

	private View.OnClickListener userExpertiseClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mUser != null) {
				ArrayList<FeedItem> list = new ArrayList<FeedItem>();
				// A missing array adds nothing. The popup lists expert categories first, followed
				// by expert brands.
				for (int i = 0; mUser.expertCategories != null && i < mUser.expertCategories.length; i++) {
					list.add(mUser.expertCategories[i]);
				}
				for (int i = 0; mUser.expertBrands != null && i < mUser.expertBrands.length; i++) {
					list.add(mUser.expertBrands[i]);
				}
				// Categories come before brands, and the popup opens below the tapped expert icon.
				mCategoryPopup.setExpertise(list);

				mCategoryPopup.showAsDropDown(v);

			}
		}
	};

	/**
	 * One listener serves both count views; a tap on the following count sends true and a tap on
	 * followers sends false.
	 */
	private View.OnClickListener followerClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Context ctx = getActivity();
			UserClickedListener listener = null;
			// The tap is forwarded only when the host activity implements UserClickedListener.
			if(ctx instanceof UserClickedListener)
				listener = (UserClickedListener)ctx;

			boolean followingClicked = false;
			if (v == mFollowersTextView) {
				followingClicked = false;
			} else if (v == mFollowingTextView) {
				followingClicked = true;
			}
			if (listener != null) {
				listener.onUserFollowerClicked(mUser,followingClicked);
			}
		}
	};


	/**
	 * Runs after a story is deleted: it closes the progress dialog and clears the current tab's
	 * adapter.
	 */
	final Response.Listener<ZalberenResponse<String>> mRequestResponse = new Response.Listener<ZalberenResponse<String>>() {

		@Override
		public void onResponse(ZalberenResponse<String> response) {

			if (dialog != null) {
				dialog.dismiss();
			}
			getCurrentAdapter().clear();
		}
	};

	/**
	 * Handles the story-action dialog; the story it acts on is the one stored by
	 * onEllipsisClickListener.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			switch (v.getId()) {
			case R.id.editStory:
				Intent storyNewIntent = new Intent(getActivity(), StoryNewActivity.class);
				// The selected story is passed as the "story_dto" extra for editing.
				storyNewIntent.putExtra("story_dto", story);
				startActivityForResult(storyNewIntent,STORY_CODE);
				break;

			case R.id.deleteStory:
				String message = mActivity
				.getString(R.string.delete_story_prompt);
				ViewUtils.showDialog(mActivity, message,
						mActivity.getString(R.string.ok),
						mActivity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// The confirm listener's parameter hides the field, so the field is named
						// explicitly. The progress dialog is stored there so mRequestResponse or
						// onErrorResponse can dismiss it.
						UserProfileFragment.this.dialog = ProgressDialog
						.show(mActivity, "",
								"Deleting story...");
						PostService.deletePost(
								story.storyId,
								mRequestResponse,
								UserProfileFragment.this);
					}

				});
				break;

			default:
				break;
			}
		};
	};
	/**
	 * Set by onEllipsisClickListener before the story dialog opens and read by mClickListener.
	 */
	private StorySliverData story;

	@Override
	public boolean isSameProfile(long feedId) {
		// Compares the given id with the profile's userId.
		return feedId == userId;
	}

	@Override
	public void onEllipsisClickListener(FeedItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_profile_story, null);
		builder.setView(view);
		view.findViewById(R.id.cancel_btn).setOnClickListener(
				mDialogOnClickListener);

		// The item is assumed to be a StorySliverData.
		story = (StorySliverData) item;
		view.findViewById(R.id.editStory).setOnClickListener(mClickListener);
		view.findViewById(R.id.deleteStory).setOnClickListener(mClickListener);
		dialog = builder.create();
		dialog.show();
	}

	private DialogInterface.OnClickListener reportAbuseClickedListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A success toast is shown only while mActivity is set; failures go to
			// onErrorResponse.
			UserService.reportUser(userId,
					new Response.Listener<ZalberenResponse<String>>() {

				@Override
				public void onResponse(ZalberenResponse<String> response) {
					if(mActivity!= null)
					{
						Toast.makeText(mActivity, mActivity.getText(R.string.success), Toast.LENGTH_SHORT).show();
						
					}
				}
			}, UserProfileFragment.this);
		}
		
		
	};
	
	private DialogInterface.OnClickListener blockUserClickedListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Response.Listener<ZalberenResponse<String>> requestListener = new Response.Listener<ZalberenResponse<String>>() {

				@Override
				public void onResponse(ZalberenResponse<String> response) {
					// The local flag flips only after the server succeeds, so the next more dialog
					// and prompt show the right action.
					mUser.isBlocked =!mUser.isBlocked;
					Toast.makeText(mActivity, mActivity.getText(R.string.success), Toast.LENGTH_SHORT).show();
				}

			};
			if(mUser.isBlocked){
				UserService.unBlockUser(userId, requestListener, UserProfileFragment.this);
			}else{
				UserService.blockUser(userId, requestListener, UserProfileFragment.this);

			}

		}
	};

	public void clearAdapters() {		
		// Clears every adapter currently in the list through getAtIndex.
		for (int i = 0; i < mAdapterList.size(); i++) {
			getAtIndex(i).clear();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The header belongs to the destroyed list, so it is dropped here.
		mNewStoryView = null;
		
	}

	@Override
	public void setPostResumeState(boolean fromNavigation) {
		// When true, the next onResume refetches the logged user on one's own profile.
		this.mPostResumeState = fromNavigation;
	}




}
