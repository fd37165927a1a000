/*
 * Shows one pull-to-refresh list of followers, followed users or reyappers for a single post,
 * brand, user or category. Each factory stores its subject under its own key together with the
 * show_following flag. createAdapter reads every key, so absent subjects arrive as null and an
 * absent category as -1. The adapter is built once, in onAttach or onCreate, whichever runs first.
 * onResume sets the title and refreshes the list, and onPause clears the title.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.model.Brand;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.Post;
import com.zalberen.io.model.User;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.adapter.FollowerAdapter;
import com.zalberen.util.ViewUtils;

public class FollowerFragment extends Fragment {

    public static final String KEY_CATEGORY = "category";
    public static final String KEY_BRAND = "brand";
    public static final String KEY_USER = "user";
    public static final String KEY_SHOW_FOLLOWING = "show_following";
    public static final String KEY_REYAP = "reyap";

    /**
     * Set in onAttach; the host must be an ActionBarActivity or the cast fails.
     */
    private ActionBarActivity mActivity;
    private FollowerAdapter mAdapter;
    private PullToRefreshListView mListView;

    /**
     * Post subject: onResume titles the screen reyappers, because a post overrides the
     * following/followers choice.
     */
    public static FollowerFragment newInstance(Post post) {
        FollowerFragment f = new FollowerFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_REYAP, post);
        args.putBoolean(KEY_SHOW_FOLLOWING, false);
        f.setArguments(args);
        return f;
    }

    public static FollowerFragment newInstance(Brand brand) {
        FollowerFragment f = new FollowerFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_BRAND, brand);
        bundle.putBoolean(KEY_SHOW_FOLLOWING, false);

        f.setArguments(bundle);

        return f;
    }

    /**
     * The followers of a user, or with showFollowing the users the user follows.
     */
    public static FollowerFragment newInstance(User user, boolean showFollowing) {
        FollowerFragment f = new FollowerFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_USER, user);
        args.putBoolean(KEY_SHOW_FOLLOWING, showFollowing);
        f.setArguments(args);
        return f;
    }

    public static Fragment newInstance(Category category) {
        FollowerFragment f = new FollowerFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_CATEGORY, category);
        bundle.putBoolean(KEY_SHOW_FOLLOWING, false);

        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreate, so the adapter usually exists from here and the later
        // createAdapter call does nothing.
        mActivity = (ActionBarActivity) activity;
        createAdapter();
        // The user id is set only when someone is logged in; otherwise the adapter keeps its
        // default.
        if (((ZalberenApplication)mActivity.getApplication()).getLoggedUser() != null) {
            long userId = ((ZalberenApplication)mActivity.getApplication()).getLoggedUser().userId;
            mAdapter.setUserId(userId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createAdapter();
    }

    /**
     * Builds the adapter only if none exists, so a reattached instance keeps its adapter and
     * loaded rows; requires arguments from one of the factories, since getArguments is
     * dereferenced.
     */
    private void createAdapter() {
        if (mAdapter == null) {
            Bundle args = getArguments();

            mAdapter = new FollowerAdapter(getActivity());
            mAdapter.setUser((User) args.getSerializable(KEY_USER));
            mAdapter.setBrand((Brand) args.getSerializable(KEY_BRAND));
            Category category = (Category) args.getSerializable(KEY_CATEGORY);
            // A category is always requested with the GetFollowers purpose; -1 marks that no
            // category was given.
            mAdapter.setCategoryId(category == null ? -1 : category.id,
                    FollowerAdapter.FollowerPurpose.GetFollowers);
            mAdapter.setPost((Post) args.getSerializable(KEY_REYAP));
            mAdapter.setShowFollowing(args
                    .getBoolean(KEY_SHOW_FOLLOWING));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mListView = new PullToRefreshListView(getActivity());
        mListView.setId(5124);
        ListView list = mListView.getRefreshableView();
        list.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        // The same 10 dp value, converted to pixels, sets both the gap between rows and the left
        // and right padding.
        int margin = ViewUtils.toPixels(10.0F, mActivity);
        list.setDividerHeight(margin);

        mAdapter.initPullToRefreshListView(mListView);
        mListView.setAdapter(mAdapter);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);

        mListView.setLayoutParams(params);

        mListView.setPadding(margin, 0, margin, 0);

        return mListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        int resId;
        // Title choice: a user with showFollowing true gives following, otherwise followers, and
        // any post replaces either with reyappers.
        if (mAdapter.isShowFollowing()) {
            resId = R.string.following;
        } else {
            resId = R.string.followers;
        }

        if (mAdapter.getPost() != null) {
            resId = R.string.reyappers;
        }

        if (mActivity instanceof CustomTitleActionBarListener) {
            ((CustomTitleActionBarListener) mActivity).setCustomTitle(resId);
        } else {
            mActivity.getSupportActionBar().setTitle(resId);
        }
        // Refreshing is skipped while a load is running, so resuming does not start a second
        // request on top of it.
        if (!mAdapter.isLoading()) {
            mAdapter.refreshTop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the title set in onResume so the next screen does not inherit it.
        if (mActivity instanceof CustomTitleActionBarListener) {
            ((CustomTitleActionBarListener) mActivity).setCustomTitle("");
        } else {
            mActivity.getSupportActionBar().setTitle("");
        }
    }
}
