/*
 * Builds a profile screen as a single ListView whose header is the inflated profile view (name,
 * counters, follow button, and a swipeable pager of social links and favorite brands) and whose
 * body shows one adapter from mAdapterList per tab. A tab row sits over the list in a FrameLayout
 * and is made sticky by StickyViewHelper. addTab labels the existing children of that row, and
 * onViewCreated picks the starting tab through selectTab. selectTab first swaps the list adapter
 * and footer in onTabSelected, then restyles the tab text in highlightTab. The fragment registers
 * for EventBroadCastManager events in onCreate so Follow broadcasts can update the shown profile's
 * follow state, and in onDestroy it unregisters itself and each tab's RefreshAdapter.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.EventBroadCastManager;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.SocialMediaNetworks;
import com.zalberen.io.model.User;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.activities.BrowserActivity;
import com.zalberen.ui.adapter.FeedViewBuilder;
import com.zalberen.ui.adapter.FollowListener;
import com.zalberen.ui.adapter.GridViewAdapter;
import com.zalberen.ui.adapter.RefreshAdapter;
import com.zalberen.ui.adapter.StickyViewHelper;
import com.zalberen.util.TextFormatUtils;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.parser.ui.YappURLSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * provide common Tab handling for profile pages
 */
public abstract class ProfileFragment extends Fragment implements EventBroadCastManager.EventListener {

    /**
     * Fixed id given to the feed list view in onCreateView.
     */
    public static final int PROFILE_LISTVIEW_ID = 203;
    protected LinearLayout mTabContainer;

    protected ImageView mProfileImageView;
    protected View mProfileView;
    protected ListView mFeedListView;
    protected View mSocialInfoContainer;
    protected View mFavoriteBrandContainer;
    protected List<BaseAdapter> mAdapterList;
    protected TextView mFollowingTextView;
    protected TextView mFollowersTextView;
    protected TextView mYapsTextView;
    protected TextView mTitleTextView;
    protected ImageView mExpertImageView;
    protected TextView mExtraTextView;
    protected TextView mDescription1;
    protected TextView mDescription2;
    protected Button mFollowButton;
    protected LinearLayout mProfileCounters;
    protected LinearLayout mSocialContainer;
    protected CirclePageIndicator mIndicator;
    protected ViewPager mInfoPager;

    protected StickyViewHelper mHelper;
    /**
     * Index of the last tab TextView labeled by addTab; -1 means none yet, and it is reset in
     * onCreateView so a recreated view is labeled again from child 0.
     */
    private int mTabTextViewIndex = -1;
    public static final int DESCRIPTION_MAX_LINES = 3;

    /**
     * Child positions inside mSocialContainer used by setSocialLink; setSocialMediaLinks maps each
     * networkType onto one of these.
     */
    public static final int FACEBOOK_INDEX = 0;
    public static final int TWITTER_INDEX = 1;
    public static final int INSTAGRAM_INDEX = 2;
    public static final int YOUTUBE_INDEX = 3;
    public static final int PINTEREST_INDEX = 4;
    public static final int VINE_INDEX = 5;

    protected View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tab index is the clicked view's position in mTabContainer, so tab order follows
            // the children of the tab_header layout.
            int index = mTabContainer.indexOfChild(v);
            if (index !=  mSelectedTabIndex) {
                selectTab(index);
            }
        }
    };
    /**
     * -1 means no tab chosen yet; the value outlives onDestroyView, so a recreated view reselects
     * the same tab in onViewCreated.
     */
    protected int mSelectedTabIndex = -1;
    protected PagerAdapter mSocialInfoPageAdapter;
    /**
     * Only views passed to setSocialLink get this listener, and they carry their URL as the tag;
     * the profile name passed along is the logged-in user's name, or null when nobody is logged
     * in.
     */
    protected View.OnClickListener mSocialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            User user = ZalberenApplication.getInstance().getLoggedUser();
            String profileName = null;
            if (user != null) {
                profileName = user.userName;
            }
            BrowserActivity.launch(mActivity, profileName, v.getTag().toString());
        }
    };

    protected FeedItem mItem;
	protected ActionBarActivity mActivity;
    /**
     * A value of 1 keeps only the social page and hides the indicator; any other value also adds
     * the favorite brand page.
     */
    protected int infoPageCount = 2;

    /**
     * Pages backing ProfileInfoPagerAdapter; filled in onCreateView and cleared in onDestroyView
     * so that recreating the view does not add the pages twice.
     */
    protected ArrayList<View> socialPageList = new ArrayList<View>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an ActionBarActivity, or this cast throws ClassCastException.
		mActivity = (ActionBarActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter list is built here rather than in onCreateView, so tab adapters outlive view
		// recreation.
		mAdapterList = new ArrayList<BaseAdapter>();
        EventBroadCastManager.getInstance().registerEventListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A FrameLayout lets the tab row be drawn on top of the list.
        FrameLayout mContainer = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mContainer.setLayoutParams(params);

		mFeedListView = ViewUtils.constructListView(mActivity);
		mFeedListView.setDrawSelectorOnTop(false);
        mFeedListView.setSelector(android.R.color.transparent);
        mFeedListView.setDividerHeight(1);
		mTabTextViewIndex = -1;
        mFeedListView.setId(PROFILE_LISTVIEW_ID);
        mContainer.addView(mFeedListView, params);

        // Inflated with the list as parent only for layout params; it is not attached here but
        // added below as the list header.
        mProfileView =  inflater.inflate(R.layout.fragment_profile, mFeedListView, false);

        // The tab row is a separate overlay child of the frame, not part of the list header.
        mTabContainer = (LinearLayout) inflater.inflate(R.layout.tab_header, mContainer, false);

        FrameLayout.LayoutParams tabParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mContainer.addView(mTabContainer, tabParams);

        mProfileImageView = (ImageView) mProfileView.findViewById(R.id.profile_imageview);
        mProfileCounters = (LinearLayout) mProfileView.findViewById(R.id.profile_counters);
        mFollowButton = (Button) mProfileView.findViewById(R.id.followButton);
        mExpertImageView = (ImageView) mProfileView.findViewById(R.id.user_expert_imageview);
        mTitleTextView = (TextView) mProfileView.findViewById(R.id.profile_name);
        mExtraTextView = (TextView) mProfileView.findViewById(R.id.profile_extra);
        mDescription1 = (TextView) mProfileView.findViewById(R.id.profile_description1);
        mDescription2 = (TextView) mProfileView.findViewById(R.id.profile_description2);

        mFollowingTextView = (TextView) mProfileView.findViewById(R.id.following_textview);
        mFollowersTextView = (TextView) mProfileView.findViewById(R.id.followers_textview);
        mYapsTextView = (TextView) mProfileView.findViewById(R.id.yaps_textView);

        // prepare info pages
        mSocialInfoContainer = inflater.inflate(R.layout.profile_social_info_container, null);
        // Built on every view creation; whether it is shown depends on infoPageCount below.
        mFavoriteBrandContainer = inflater.inflate(R.layout.profile_favorite_brand_container, null);
        mSocialContainer = (LinearLayout) mSocialInfoContainer.findViewById(R.id.profile_social_container);
        socialPageList.add(mSocialInfoContainer);

        // add circle page indicator
        mIndicator = (CirclePageIndicator) mProfileView.findViewById(R.id.circle_indicator);
        // With the default count of 2 the list holds both pages and the indicator shows two dots;
        // with 1 it holds only the social page.
        if (infoPageCount == 1) {
            mIndicator.setVisibility(View.GONE);
        } else {
            socialPageList.add(mFavoriteBrandContainer);
        }

        mInfoPager = (ViewPager) mProfileView.findViewById(R.id.info_pager);
        mSocialInfoPageAdapter = new ProfileInfoPagerAdapter();
        mInfoPager.setAdapter(mSocialInfoPageAdapter);
        mIndicator.setViewPager(mInfoPager);
        // The header is added before any adapter is set on the list (that happens in onTabSelected
        // from onViewCreated), which older Android versions require for addHeaderView.
        mFeedListView.addHeaderView(mProfileView);

        // configure the list view
		mHelper = new StickyViewHelper();
		// The tab row is registered as the sticky header; onTabSelected hands the same helper to
		// each tab's adapter.
		mHelper.addStickyHeader(mFeedListView, mTabContainer);
		mFeedListView.setRecyclerListener(FeedViewBuilder.sRecyclerListener);

		return mContainer;
	}

    protected int getDefaultTabNumber() {
        return 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // select default tab
        if (mSelectedTabIndex == -1) {
            // getDefaultTabNumber is used only when no tab was selected before, so subclasses can
            // override it to choose the starting tab.
            mSelectedTabIndex = getDefaultTabNumber();
        }
        selectTab(mSelectedTabIndex);
    }

    protected void selectTab(int tabIndex) {
        // The order matters: onTabSelected reads mSelectedTabIndex as the previous tab to remove
        // its footer, and highlightTab then overwrites it; swapping the calls would remove the new
        // tab's footer instead.
        onTabSelected(tabIndex);
        highlightTab(tabIndex);
    }

    @Override
	public void onDestroyView() {
		super.onDestroyView();
		// Recycles the list's views through the shared listener before the references are dropped.
		FeedViewBuilder.sRecyclerListener.recycleListView(mFeedListView);
        socialPageList.clear();
		mProfileView = null;
		mFeedListView = null;
	}

	protected void setTitle(String title) {
        // Hosts implementing CustomTitleActionBarListener get the title through their own method;
        // the rest set it on the support action bar.
        if (mActivity instanceof CustomTitleActionBarListener) {
            ((CustomTitleActionBarListener)mActivity).setCustomTitle(title);
        } else {
            ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(title);
        }
	}

	public void onTabSelected(int index) {
		// Does nothing when no adapters exist or the index is past the end; with two adapters,
		// index 2 is skipped.
		if (mAdapterList.size() != 0 && mAdapterList.size() > index) {
			// remove the footer of the previously selected adapter
			if (mSelectedTabIndex != -1) {
				RefreshAdapter<?> mRefreshAdapter = getAtIndex(mSelectedTabIndex);
				mFeedListView.removeFooterView(mRefreshAdapter.getBottomView());
			}
			// selected tab becomes responsible of adding its own footer
			RefreshAdapter<?> mRefreshAdapter = getAtIndex(index);
			mRefreshAdapter.setStickyViewHelper(mHelper);
			// The newly selected adapter attaches its own footer and setup to the list.
			mRefreshAdapter.initListView(mFeedListView);

			// Recycles the old adapter's rows before the new adapter is set, so its views are not
			// reused by the new one.
			FeedViewBuilder.sRecyclerListener.recycleListView(mFeedListView);
			mFeedListView.setAdapter(mAdapterList.get(index));
		}
	}

	protected void addTab(int nameId) {
		// Each call labels the next child of the tab_header layout, so calls must not outnumber
		// its children or getChildAt returns null.
		mTabTextViewIndex++;
		TextView titleView = (TextView) mTabContainer.getChildAt(mTabTextViewIndex);
		titleView.setText(nameId);
		titleView.setOnClickListener(mTabClickListener);
	}

    /**
     * Returns true as soon as one network has a type other than 6; a null or empty array gives
     * false.
     */
    protected boolean hasDisplayableSocialLinks(SocialMediaNetworks[] networks) {
        if (networks != null) {
            for (int i = 0; i < networks.length; i++) {
                // network type 6 has no view in the social container
                if (networks[i].networkType != 6) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Each network whose type maps to a known slot and whose URL passes URLUtil.isValidUrl is
	 * shown through setSocialLink; unknown types and bad URLs are skipped, leaving those views as
	 * the layout defines them. For example, type 4 with a valid URL reveals child 2, the Instagram
	 * slot.
	 */
	protected void setSocialMediaLinks(SocialMediaNetworks[] networks) {
        if (networks != null) {
            int viewIndex = -1;
            SocialMediaNetworks network;
            for (int i = 0; i < networks.length; i++) {
                network = networks[i];
                viewIndex = -1;
                // map the network type to the position of its view in the social container
                switch (network.networkType) {
                    case 2:
                        viewIndex = FACEBOOK_INDEX;
                        break;
                    case 4:
                        viewIndex = INSTAGRAM_INDEX;
                        break;
                    case 1:
                        viewIndex = TWITTER_INDEX;
                        break;
                    case 5:
                        viewIndex = YOUTUBE_INDEX;
                        break;
                    case 3:
                        viewIndex = PINTEREST_INDEX;
                        break;
                    case 7:
                        viewIndex = VINE_INDEX;
                        break;
                    default:
                        break;
                }

                if (viewIndex != -1 && URLUtil.isValidUrl(network.url)) {
                    setSocialLink(viewIndex, network.url);
                    viewIndex = -1;
                }
            }
        }
	}

    /**
     * Stores the user as mItem, which onEventBroadcast needs before it reacts, then fills the
     * name, expert badge, website link and a 72 dp profile image.
     */
    public void showUserDetails(final User user) {
        mItem = user;
        mTitleTextView.setVisibility(View.VISIBLE);
        mTitleTextView.setText(new StringBuilder(String.valueOf(user.firstName)).append(" ").append(user.lastName).toString());
        mExpertImageView.setVisibility(isUserExpert(user) ? View.VISIBLE : View.GONE);
        mExtraTextView.setVisibility(View.VISIBLE);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The extra line becomes a clickable YappURLSpan only when a website exists; otherwise it
        // is set to empty text but stays visible.
        if (user.webSite != null) {
            final int index = ssb.length();
            ssb.append(user.webSite);
            ssb.setSpan(new YappURLSpan(user.webSite), index, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is what makes the URL span respond to taps.
            mExtraTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        RelativeLayout.LayoutParams profileLayout = (RelativeLayout.LayoutParams) mProfileImageView.getLayoutParams();
        int pixels = ViewUtils.toPixels(72f, mActivity);
        profileLayout.height = pixels;
        profileLayout.width = pixels;
        mProfileImageView.setLayoutParams(profileLayout);
        YappImageLoader.getInstance().loadProfileImage(user.image, mProfileImageView);
        mExtraTextView.setText(ssb);
	}

    public static boolean isUserExpert(User user) {
        // A user counts as an expert when they have at least one expert category or at least one
        // expert brand.
        return (user.expertCategories != null && user.expertCategories.length > 0)
                || (user.expertBrands != null && user.expertBrands.length > 0);
    }

	public abstract boolean isSameProfile(long id);

	public void setFollowing(int count) {
        setTextViewCount(mFollowingTextView, count, R.string.following);
	}

    public void setMissionCount(int count) {
        // Writes into the same view as setFollowing, so whichever of the two runs last decides
        // what that counter shows.
        setTextViewCount(mFollowingTextView, count, R.string.mission_lower_case);
    }

    public void setYapsCount(int count) {
        setTextViewCount(mYapsTextView, count, R.string.yaps);
    }

	public void setFollowers(int count) {
        setTextViewCount(mFollowersTextView, count, R.string.followers);
	}

    /**
     * Builds two lines: the count formatted by prettyInt, bold and in zalberen_black, then the
     * plain label from stringId below it.
     */
    public static void setTextViewCount(TextView view, int count, int stringId) {
        Resources res = view.getResources();
        String text = TextFormatUtils.prettyInt(count);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(res.getColor(R.color.zalberen_black)), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append("\n");
        ssb.append(res.getString(stringId));
        view.setText(ssb);
    }

	public void setSocialLink(int tabIndex, String link) {
        // tabIndex is a child position in mSocialContainer, one of the *_INDEX constants; a view
        // is shown, marked selected and tagged with its URL for mSocialClickListener.
        View v = mSocialContainer.getChildAt(tabIndex);
        v.setVisibility(View.VISIBLE);
        v.setSelected(true);
        v.setTag(link);
        v.setOnClickListener(mSocialClickListener);
	}

	protected void highlightTab(int index) {
		// Without a tab row only the index is recorded, to be applied once the view exists.
		if (mTabContainer == null) {
			mSelectedTabIndex = index;
			return;
		}

		TextView tabView;
		// The previous tab is set back to normal weight and unselected before the new one is
		// bolded.
		if (mSelectedTabIndex != -1) {
			tabView = (TextView) mTabContainer.getChildAt(mSelectedTabIndex);
			tabView.setTypeface(null, Typeface.NORMAL);
			tabView.setSelected(false);
		}

		mSelectedTabIndex = index;
		tabView = (TextView) mTabContainer.getChildAt(mSelectedTabIndex);
		tabView.setSelected(true);
		tabView.setTypeface(null, Typeface.BOLD);
	}

	public RefreshAdapter<?> getCurrentAdapter() {
        // Needs a selected tab; with mSelectedTabIndex at -1 the list lookup throws.
        return getAtIndex(mSelectedTabIndex);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each tab's RefreshAdapter is unregistered here, as well as the fragment itself.
		for (int i = 0; i < mAdapterList.size(); i++) {
			EventBroadCastManager.getInstance().unRegisterEventListener(getAtIndex(i));
		}
        EventBroadCastManager.getInstance().unRegisterEventListener(this);
        mItem = null;
	}

	/**
	 * Tabs hold either a RefreshAdapter or a GridViewAdapter wrapping one; any other adapter type
	 * makes the cast throw ClassCastException.
	 */
	protected RefreshAdapter<?> getAtIndex(int index) {
		BaseAdapter adapter = mAdapterList.get(index);
		RefreshAdapter<?> refreshAdapter;
		if (adapter instanceof RefreshAdapter) {
			refreshAdapter = ((RefreshAdapter<?>) adapter);
		} else {
			refreshAdapter = (RefreshAdapter<?>) ((GridViewAdapter)adapter).getWrappedAdapter();
		}
		return refreshAdapter;
	}

	@Override
	public void onEventBroadcast(EventBroadCastManager.EventType type, final FeedItem item) {
		// Events are ignored until showUserDetails has set the profile.
		if (mItem == null) {
			return;
		}
		switch (type) {
		case Follow:
            // The broadcast only matters when it concerns the same user id as the shown profile.
            long itemId = FollowListener.getUserId(item);
            long profileId = FollowListener.getUserId(mItem);
            if (itemId == profileId) {
                // update if the item is the current profile
                FollowListener.setFollowing(mItem, FollowListener.isFollowing(item));
                // The model is updated even when hidden; the button is only restyled while the
                // fragment is visible and its views exist.
                if (isVisible() && mFeedListView != null && mFollowButton != null) {
                    // update the visual state of the button
                    FollowListener.setFollowState(false, mFollowButton);
                }
            }
			break;
		default:
			break;
		}
	}
	
	public void scrollToTop() {
		if (mFeedListView != null) { // scroll to top
            // Position 0 is the profile header, so this shows the top of the whole page.
            mFeedListView.setSelection(0);
		}
	}


    /**
     * Serves the fixed views from socialPageList as pages instead of creating new ones, so each
     * page view is added to the pager when shown and removed when destroyed.
     */
    class ProfileInfoPagerAdapter extends PagerAdapter {

        public int getCount() {
            return socialPageList.size();
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Create the page for the given position.  The adapter is responsible
         * for adding the view to the container given here, although it only
         * must ensure this is done by the time it returns from
         * {@link #finishUpdate(android.view.ViewGroup)}.
         *
         * @param container The containing View in which the page will be shown.
         * @param position The page position to be instantiated.
         * @return Returns an Object representing the new page.  This does not
         * need to be a View, but can be some other container of the page.
         */
        public Object instantiateItem(ViewGroup container, int position) {

            View v = socialPageList.get(position);
            // The existing page view is attached directly and returned as its own key, which
            // isViewFromObject then matches by identity.
            container.addView(v, 0);

            return v;
        }

        public boolean isViewFromObject(View v, Object o) {
            return v == ((View) o);
        }
    }

}
