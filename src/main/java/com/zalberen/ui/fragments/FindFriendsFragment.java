/*
 * Runs a four-page find-friends screen: a ViewPager shows the address-book view, a Facebook list,
 * a Twitter list and a user search view, and a RadioGroup of tabs stays in step with it both ways.
 * Checking a radio button moves the pager, and selecting a page checks the matching button.
 * Adapters and social wrappers are built once in onCreate, while the page views are rebuilt in
 * every onCreateView. Scroll and search state go into mSaveState when the view is destroyed and
 * are restored when it is recreated. Choosing Facebook or Twitter without a session starts a merge
 * whose listener hands the new token to that tab's adapter. A click on a User row in any list is
 * passed to the hosting activity.
 */
package com.zalberen.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.twitter.android.Twitter;
import com.zalberen.R;
import com.zalberen.io.model.User;
import com.zalberen.io.model.UserType;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.adapter.SearchUserResultsAdapter;
import com.zalberen.ui.adapter.UserAdapter;
import com.zalberen.ui.view.FindFromAddressBookView;
import com.zalberen.ui.view.SearchUserView;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.social.FacebookWrapper;
import com.zalberen.util.social.TwitterWrapper;

import java.util.ArrayList;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class FindFriendsFragment extends Fragment implements
		ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {

	private View mRootView;
	protected ViewPager mPager;
	private RadioGroup mTabContainer;
	protected ArrayList<String> emailList;
	/**
	 * Index of the page last selected, used as the child index of the radio button to check.
	 */
	private int mSelectedTabIndex;

	/**
	 * These four values serve both as view ids and, through String.valueOf, as keys in mSaveState,
	 * for example "1411" for the search view's state.
	 */
	public static final int SEARCH_ID = 1411;
	public static final int FACEBOOK_LISTVIEW = 1412;
	public static final int TWITTER_LISTVIEW = 1413;
	public static final int ADDRESS_LISTVIEW = 1414;

	private PullToRefreshListView mFacebookListView;
	private PullToRefreshListView mTwitterListView;
	private FindFromAddressBookView mFindInAddressbookView;
	private SearchUserView mSearchView;

	private UserAdapter mFacebookUserAdapter;
	private UserAdapter mAddressBookAdapter;
	private UserAdapter mTwitterUserAdapter;
	private SearchUserResultsAdapter searchResultsAdapter;
	/**
	 * Outlives the views: it is filled in onDestroyView, read in onViewCreated and emptied in
	 * onDestroy.
	 */
	private Bundle mSaveState;
	private Twitter mTwitter;

	private FindFriendsPagerAdapter mPagerAdapter;
	private FacebookWrapper mFacebookWrapper;
	private TwitterWrapper mTwitterWrapper;

	/**
	 * Page order is fixed (0 address book, 1 Facebook, 2 Twitter, 3 search) and must match the
	 * indices used by the radio listener and selectTab; pages are the fragment's prebuilt views,
	 * not inflated here.
	 */
	class FindFriendsPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 4;
		}

		/**
		 * Only detaches the view; the fragment keeps its reference, so instantiateItem can add the
		 * same view again.
		 */
		@Override
		public void destroyItem(ViewGroup viewGroup, int i, Object view) {
			((ViewPager) viewGroup).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == ((View) obj);
		}

		@Override
		public Object instantiateItem(ViewGroup collection, int position) {

			View v = null;
			switch (position) {
			case 0: {
				v = mFindInAddressbookView;
				break;
			}

			case 1:
				// The adapter is created on first display only, and whether it loads pages is
				// fixed by the Facebook login state at that moment.
				if (mFacebookUserAdapter == null) {
					mFacebookUserAdapter = new UserAdapter(getActivity());
					mFacebookUserAdapter.setRequestUserType(UserType.Facebook);
					mFacebookUserAdapter.initPullToRefreshListView(mFacebookListView);
					mFacebookUserAdapter
							.setNeedsToLoadPages(FacebookWrapper.isLoggedIn());
					mFacebookListView.setAdapter(mFacebookUserAdapter);
				} else if ((mFacebookListView.getRefreshableView()
						.getAdapter() == null)) {
					// Reached when onCreateView has built a new list view without an adapter; the
					// existing adapter, with whatever it already holds, is bound to the new list.
					mFacebookUserAdapter.initPullToRefreshListView(mFacebookListView);
					mFacebookListView.setAdapter(mFacebookUserAdapter);
				}

				v = mFacebookListView;
				break;

			case 2:
				if (mTwitterUserAdapter == null) {
					mTwitterUserAdapter = new UserAdapter(getActivity());

					mTwitterUserAdapter.setRequestUserType(UserType.Twitter);
					mTwitterUserAdapter.initPullToRefreshListView(mTwitterListView);
					// Pages are loaded only if the Twitter session is already valid when the
					// adapter is created.
					mTwitterUserAdapter.setNeedsToLoadPages(mTwitterWrapper
							.getTwitter().isSessionValid());
					mTwitterListView.setAdapter(mTwitterUserAdapter);
				} else if ((mTwitterListView.getRefreshableView()
						.getAdapter() == null)) {
					mTwitterUserAdapter.initPullToRefreshListView(mTwitterListView);
					mTwitterListView.setAdapter(mTwitterUserAdapter);
				}

				v = mTwitterListView;
				break;
			case 3:
				v = mSearchView;
				break;
			}

			// Throws if v is still null, so every position below getCount must map to a view.
			collection.addView(v);
			return v;

		}

	}

	/**
	 * The page is switched at once even when a merge is started; the merge result arrives later
	 * through facebookMergeListener or twitterMergeListener.
	 */
	private RadioGroup.OnCheckedChangeListener mCheckedChangedListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			case R.id.radioButtonAddressBook: {
				mPager.setCurrentItem(0);
				break;
			}
			case R.id.radioButtonFacebook: {

				if (!FacebookWrapper.isLoggedIn()) {
					mFacebookWrapper.merge(getActivity(),
							facebookMergeListener);
				}
				mPager.setCurrentItem(1);
				break;
			}
			case R.id.radioButtonTwitter:
				
				if (!mTwitterWrapper.getTwitter().isSessionValid()) {
					mTwitterWrapper.merge(getActivity(), twitterMergeListener);
				}
				mPager.setCurrentItem(2);
				break;
			case R.id.radioButtonSearch:
				mPager.setCurrentItem(3);
				break;

			}
		}
	};
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	 // Created here rather than in onCreateView so they survive view destruction and keep
    	 // their data across it.
    	 mFacebookWrapper = new FacebookWrapper(getActivity());
         mTwitterWrapper = new TwitterWrapper(getActivity()); 
         mPagerAdapter = new FindFriendsPagerAdapter();
         searchResultsAdapter = new SearchUserResultsAdapter(getActivity());
         mAddressBookAdapter = new UserAdapter(getActivity());
         mSaveState = new Bundle();
    }
	
	@Override
	public void onResume() {
		super.onResume();

	
			// Uses the activity's custom title hook when it has one; otherwise the activity must
			// be an ActionBarActivity or the cast fails.
			Context ctx = getActivity();
			if (ctx instanceof CustomTitleActionBarListener) {
				((CustomTitleActionBarListener) ctx)
						.setCustomTitle(R.string.find_friends);
			} else {
				((ActionBarActivity) getActivity()).getSupportActionBar()
						.setTitle(getString(R.string.find_friends));
			}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    mRootView = inflater.inflate(R.layout.fragment_find_friends, container, false);
	    
		mPager = (ViewPager) mRootView.findViewById(R.id.find_friends_pager);
		// With four pages, a limit of 3 keeps every page around whichever page is current, so the
		// lists are not detached while swiping.
		mPager.setOffscreenPageLimit(3);
		mPager.setOnPageChangeListener(this);
		// The page views are created further down; instantiateItem reads those fields, so they
		// must be set before the pager first populates its pages.
		mPager.setAdapter(mPagerAdapter);

		// listen to the tab radio buttons
		mTabContainer = (RadioGroup) mRootView.findViewById(R.id.tab_container);
		mTabContainer.setOnCheckedChangeListener(mCheckedChangedListener);
		// Checking fires mCheckedChangedListener, which moves the pager to page 0.
		mTabContainer.check(R.id.radioButtonAddressBook);

		// create all stuff
		mFacebookListView = new PullToRefreshListView(getActivity());
		mFacebookListView.setOnItemClickListener(this);
		mFacebookListView.setId(FACEBOOK_LISTVIEW);

		mTwitterListView = new PullToRefreshListView(getActivity());
		mTwitterListView.setOnItemClickListener(this);
		mTwitterListView.setId(TWITTER_LISTVIEW);

		mFindInAddressbookView = new FindFromAddressBookView(getActivity());
		mFindInAddressbookView.setAdapter(mAddressBookAdapter);
		mFindInAddressbookView.setId(ADDRESS_LISTVIEW);
		// Clicks from all four lists go to onItemClick.
		mFindInAddressbookView.getListView().setOnItemClickListener(this);

		mSearchView = new SearchUserView(getActivity());
		mSearchView.setId(SEARCH_ID);
		mSearchView.setAdapter(searchResultsAdapter);
		mSearchView.getListView().setOnItemClickListener(this);

		return mRootView;
	}
	
	 @Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	        super.onViewCreated(view, savedInstanceState);
	        // restore searchUserView state and the persisted scroll positions of the other listviews
	        if (mSaveState.containsKey(String.valueOf(SEARCH_ID))) {
	            mSearchView.onRestore(mSaveState.getBundle(String.valueOf(SEARCH_ID)));
	            mFacebookListView.getRefreshableView().onRestoreInstanceState(mSaveState.getParcelable(String.valueOf(FACEBOOK_LISTVIEW)));
	            mTwitterListView.getRefreshableView().onRestoreInstanceState(mSaveState.getParcelable(String.valueOf(TWITTER_LISTVIEW)));
	            mFindInAddressbookView.getListView().getRefreshableView().onRestoreInstanceState(mSaveState.getParcelable(String.valueOf(ADDRESS_LISTVIEW)));
	        }
	    }
	 
	
	/**
	 * Child i of the tab container must be a RadioButton; checking it also fires the radio
	 * listener, which sets the pager to the page it is already on.
	 */
	protected void selectTab(int i) {
		mSelectedTabIndex = i;
		((RadioButton) mTabContainer.getChildAt(mSelectedTabIndex))
				.setChecked(true);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
	}
	
	
	  @Override
	    public void onDestroyView() {
	        // State is captured before super.onDestroyView, while the views are still intact.
	        mSaveState.putParcelable(String.valueOf(SEARCH_ID), mSearchView.onSaveState());
	        mSaveState.putParcelable(String.valueOf(FACEBOOK_LISTVIEW), mFacebookListView.getRefreshableView().onSaveInstanceState());
	        mSaveState.putParcelable(String.valueOf(TWITTER_LISTVIEW), mTwitterListView.getRefreshableView().onSaveInstanceState());
	        mSaveState.putParcelable(String.valueOf(ADDRESS_LISTVIEW), mFindInAddressbookView.getListView().getRefreshableView().onSaveInstanceState());
	        super.onDestroyView();
	    }

	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        // Drops saved state and view references once the fragment itself is finished.
	        mSaveState.clear();
	        mFacebookListView = null;
	        mTwitterListView = null;
	        mRootView = null;
	        mFindInAddressbookView = null;
	    }

	    @Override
	    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	        // Any of the four lists can be the source; rows whose item is not a User are ignored,
	        // and the activity must implement FeedItemDisplayer or the cast fails.
	        ListView listView = (ListView) adapterView;
	        ListAdapter adapter = listView.getAdapter();
	        Object item = adapter.getItem(position);
	        if (item != null) {
	            if (item instanceof User) {
	                User selectedUser = (User) item;
	                MainNavigationHandler.FeedItemDisplayer mDisplayer = ((MainNavigationHandler.FeedItemDisplayer) getActivity());
	                mDisplayer.onDisplayFeedItem(selectedUser);
	            } 
	        }

	    }

	    // Creating Facebook/Twitter merge listeners
	    private FacebookWrapper.MergeListener facebookMergeListener = new FacebookWrapper.MergeListener() {
	        @Override
	        public void onMergeError(Exception e) {
	            ViewUtils.showDialog(getActivity(), e.getMessage());
	        }

	        @Override
	        public void onFacebookMerged(FacebookWrapper fbWrapper) {
	            // The token comes from the shared Facebook instance's current session rather than
	            // from fbWrapper; the adapter is cleared only after the new token is set.
	            mFacebookUserAdapter.setRequestToken(FacebookWrapper.getFacebookInstance(getActivity()).getSession().getAccessToken());
	            mFacebookUserAdapter.clear();
	        }
	    };

	    private TwitterWrapper.MergeListener twitterMergeListener = new TwitterWrapper.MergeListener() {
	        @Override
	        public void onMergeError(Exception e) {
	            ViewUtils.showDialog(getActivity(), e.getMessage());
	        }

	        @Override
	        public void onTwitterMerged(TwitterWrapper twitterWrapper) {
	            this.setInstance();
	            try {
	                // The token is read from the shared Twitter instance fetched by setInstance,
	                // not from the twitterWrapper argument.
	                AccessToken accessToken = mTwitter.getTwitter().getOAuthAccessToken();
	                // Both parts are joined with a semicolon; for example, token "abc" and secret
	                // "xyz" give "abc;xyz".
	                String token = accessToken.getToken() + ";" + accessToken.getTokenSecret();
	                mTwitterUserAdapter.setRequestUserType(UserType.Twitter);
	                mTwitterUserAdapter.setRequestToken(token);
	                mTwitterUserAdapter.clear();
	            } catch (TwitterException e) {
	                e.printStackTrace();
	                ViewUtils.showDialog(getActivity(), e.getMessage());
	            }
	        }

	        private void setInstance() {
	            mTwitter = TwitterWrapper.getTwitterInstance(getActivity());
	        }
	    };
}
