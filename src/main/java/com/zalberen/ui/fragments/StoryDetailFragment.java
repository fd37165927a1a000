/*
 * Shows the posts of one story as swipeable pages, one YapCommentFragment per post, with left and
 * right arrows and a page counter. onCreate reads the story (or only its id) and an optional
 * category from the arguments, starts PostService.getByStory with this fragment as both success
 * and error listener, and registers for event broadcasts. onResponse stores the list in mPosts,
 * which the inner adapter reads for its page count and page contents. onPageSelected and onClick
 * keep the arrows and counter in step with the pager. The request is cancelled on detach and the
 * listener unregistered on destroy.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.io.EventBroadCastManager;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.Post;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.anim.ZoomOutPageTransformer;

import java.util.List;

public class StoryDetailFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener, Response.ErrorListener, Response.Listener<ZalberenResponse<List<FeedItem>>> ,DialogInterface.OnClickListener, EventBroadCastManager.EventListener {

    private ViewPager mStoryPager;
    private HomeActivity mActivity;
    private StoryPagerAdapter mStoryAdapter;
    private View mStoryView;
    private View mRightButton;
    private View mLeftButton;
    private TextView mPageTextView;
    private StorySliverData mStory;
    /**
     * Null until onResponse. The adapter, the page callbacks and the event handler all read this
     * list, so the page count follows whatever it holds.
     */
    private List<FeedItem> mPosts;
    /**
     * Argument key for an id-only launch; onCreate reads it only when the STORY argument is
     * absent.
     */
    private static final String STORY_ID = "story_id";
    public static final String STORY = "story";
    private static final String CATEGORY = "category";
    /**
     * Optional; when set it supplies the title and adds the category menu item.
     */
    private Category mCategory;

    public static StoryDetailFragment newInstance(final StorySliverData story) {
        StoryDetailFragment instance = new StoryDetailFragment();

        final Bundle args = new Bundle();
        args.putSerializable(STORY, story);
        instance.setArguments(args);

        return instance;
    }

    public static Fragment newInstance(StorySliverData story, Category category) {
        StoryDetailFragment instance = new StoryDetailFragment();

        final Bundle args = new Bundle();
        args.putSerializable(STORY, story);
        args.putSerializable(CATEGORY, category);
        instance.setArguments(args);

        return instance;
    }

    /**
     * With only an id, mStory stays null, so onStart falls back to the generic story title.
     */
    public static StoryDetailFragment newInstance(long storyId) {
    	StoryDetailFragment instance = new StoryDetailFragment();

        final Bundle args = new Bundle();
        args.putLong(STORY_ID, storyId);
        instance.setArguments(args);

        return instance;
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast means this fragment can only be attached to a HomeActivity; any other activity
        // throws ClassCastException here.
        mActivity = (HomeActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mStory = (StorySliverData) getArguments().getSerializable(STORY);
        // getLong returns 0 when neither argument was supplied.
        final long storyId = mStory == null ? getArguments().getLong(STORY_ID)
				: mStory.storyId;

        mCategory = (Category) getArguments().getSerializable(CATEGORY);
         
        // The spinner stays on until onResponse, onErrorResponse or onDetach turns it off.
        mActivity.setSupportProgressBarIndeterminateVisibility(true);
        // Started in onCreate rather than onCreateView, so it runs once per fragment instance and
        // not on each view rebuild.
        PostService.getByStory(storyId, this, this);
        
        setHasOptionsMenu(true);
        EventBroadCastManager.getInstance().registerEventListener(this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mStoryView = inflater.inflate(R.layout.fragment_story_detail, container, false);

        mLeftButton = mStoryView.findViewById(R.id.left_button);
        mLeftButton.setOnClickListener(this);
        // Both arrows start hidden; onResponse or onPageSelected shows them once the posts are
        // known.
        mLeftButton.setVisibility(View.GONE);

        mRightButton = mStoryView.findViewById(R.id.right_button);
        mRightButton.setOnClickListener(this);
        mRightButton.setVisibility(View.GONE);

        mStoryPager = (ViewPager) mStoryView.findViewById(R.id.story_pager);
        mPageTextView = (TextView) mStoryView.findViewById(R.id.current_number);

        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        mStoryAdapter = new StoryPagerAdapter(getChildFragmentManager());
        mStoryPager.setAdapter(mStoryAdapter);
        mStoryPager.setOnPageChangeListener(this);
        mStoryPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // A view rebuilt after the posts arrived shows the arrows and page number of its page.
        if (mPosts != null) {
            onPageSelected(mStoryPager.getCurrentItem());
        }

        return mStoryView;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	if(mCategory != null) {
    		inflater.inflate(R.menu.menu_category_more, menu);
    		final MenuItem item = menu.findItem(R.id.menu_category_more);
    		// A menu item with an action view does not pass taps to onOptionsItemSelected, so the
    		// view's click is routed there by hand.
    		MenuItemCompat.getActionView(item).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onOptionsItemSelected(item);
				}
			});
    	}
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled;
    	final int menuId = item.getItemId();
        switch (menuId) {
        case R.id.menu_category_more:
        	// Opens the feed of the category this story was reached from.
        	mActivity.onDisplayFeedItem(mCategory);
        	handled = true;
        	break;
        default:
        	handled = super.onOptionsItemSelected(item);
        
        }
        return handled;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The result goes to the page currently shown. This relies on instantiateItem having stored
    	// that page's fragment, so nothing is found before the posts arrive.
    	mStoryAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	mActivity.hideTabBar();
    	// The title is chosen in order: category name, then story title, then the generic string.
    	if(mActivity instanceof CustomTitleActionBarListener) {
    		if(mCategory != null) {
    			mActivity.setCustomTitle(mCategory.name);
    		} else {
    			if(mStory != null) {
    				mActivity.setCustomTitle(mStory.title);
    			} else {
    				mActivity.setCustomTitle(R.string.story);
    			}
    		}
    	}
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	// Restores the tab bar that onStart hid.
    	mActivity.showTabBar();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Positions are zero-based and the counter one-based: position 0 shows "1".
        mPageTextView.setText(String.valueOf(position + 1));

        int pageCount = mStoryAdapter.getCount();
        if (position == 0) {
            mLeftButton.setVisibility(View.GONE);
        } else { 
            mLeftButton.setVisibility(View.VISIBLE);
        }

        // With 3 posts, position 2 equals pageCount - 1 and hides the right arrow; with one post,
        // position 0 hides both arrows.
        if (position == pageCount - 1) {
            mRightButton.setVisibility(View.GONE);
        } else {
            mRightButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View source) {
        int id = source.getId();
        int currentChild = mStoryPager.getCurrentItem();
        int pageCount = mStoryAdapter.getCount();
        switch (id) {
            case R.id.left_button:
                if (currentChild > 0) {
                    mStoryPager.setCurrentItem(currentChild - 1);
                }
                break;
            case R.id.right_button:
                if (currentChild < pageCount) {
                    mStoryPager.setCurrentItem(currentChild + 1);
                }
                break;
        }
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	// Cancels the pending story request and clears the spinner that onCreate turned on.
    	ZalberenWebService.cancelRequest(PostService.GET_BY_STORY);
    	mActivity.setSupportProgressBarIndeterminateVisibility(false);
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	mStoryPager.setAdapter(null);
        // onResponse checks for this null to know there is no adapter to notify.
        mStoryAdapter = null;
    }

    /**
     * An inner class, so it reads the outer fragment's mPosts and mStoryPager directly.
     */
    class StoryPagerAdapter extends FragmentPagerAdapter {

        /**
         * Keys are pager positions. Fragments are recorded in instantiateItem, so fragments
         * restored by the FragmentManager are found too.
         */
        private SparseArray<Fragment> mPageReferenceMap = new SparseArray<Fragment>();

        public StoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Zero pages until the posts arrive, so the pager stays empty.
            return mPosts == null ? 0 : mPosts.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The second argument is passed as true for every page.
            final Fragment fragment = YapCommentFragment.newInstance(mPosts.get(position), true);
            mPageReferenceMap.put(position, fragment);
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mPageReferenceMap.put(position, fragment);
            return fragment;
        }
        
        public Fragment getCurrentFragment() {
        	// Returns null when no fragment has been recorded at the current position.
        	return mPageReferenceMap.get(mStoryPager.getCurrentItem());
        }

    }

	@Override
	public void onResponse(ZalberenResponse<List<FeedItem>> response) {
		mActivity.setSupportProgressBarIndeterminateVisibility(false);
		// The response's list replaces mPosts outright and may itself be null.
		mPosts = response.response.data;
		// The view, and with it the adapter, may be gone; onCreateView shows the posts then.
		if (mStoryAdapter != null) {
			mStoryAdapter.notifyDataSetChanged();
		}
        // The next arrow is shown only when there is a second page; the left arrow is left as it
        // was.
        if(mPosts != null && mPosts.size() > 1) {
        	mRightButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    	error.printStackTrace();
		mActivity.setSupportProgressBarIndeterminateVisibility(false);
        // Passing this as the dialog listener means its button leads to onClick(DialogInterface,
        // int), which leaves the screen.
        ViewUtils.showDialog(mActivity, error.getMessage() , this);
	}

	@Override
	public void onClick(DialogInterface source, int which) {
		// Whichever dialog button is pressed, the fragment is left by going back.
		mActivity.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBroadCastManager.getInstance().unRegisterEventListener(this);
	}

	@Override
	public void onEventBroadcast(EventBroadCastManager.EventType type, FeedItem feedItem) {
		// posts may not be loaded yet when an event arrives
		if(mPosts != null && mPosts.contains(feedItem)){
			switch (type) {
				case Update:
					int index = mPosts.indexOf(feedItem);
					mPosts.set(index, (Post)feedItem);
	
					break;
			}
		}
	}
}
