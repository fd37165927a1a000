/*
 * Shows a two-column staggered grid of feed items for the one category passed in the arguments,
 * loaded in pages from the post service's explore feed for that category's id. When a load starts
 * or finishes, the adapter's load listener invalidates the options menu, and onPrepareOptionsMenu
 * then shows the action bar spinner while a top or bottom refresh is running. The menu and click
 * handling depend on the category: id 0 gets the search menu and generic item display, while other
 * categories get a "more" item and category-aware post display. The title is set on resume and
 * cleared on detach, together with the spinner.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.R;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.CommonPostFeedItem;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.FeedType;
import com.zalberen.io.ws.FeedResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.NavigationCallback;
import com.zalberen.ui.adapter.ExploreViewBuilder;
import com.zalberen.ui.adapter.FeedResponseRefreshAdapter;
import com.zalberen.ui.adapter.RefreshAdapter;
import com.zalberen.ui.view.external.StaggeredGridView;
import com.zalberen.util.ViewUtils;

public class ExploreFragment extends Fragment implements StaggeredGridView.OnItemClickListener {

    public static final int ROOT_VIEW_ID = 100;
    public static final int GRIDVIEW_ID = 101;
    public static final int COLUMN_COUNT = 2;
    public static final String CATEGORY = "category";

    private ActionBarActivity mActivity;
    private StaggeredGridView mExploreView;
    private ExploreAdapter mAdapter;
    private MainNavigationHandler.FeedItemDisplayer mDisplayer;
    private MainNavigationHandler.CategoryYapDisplayer mCategoryYapDisplayer;
    private int mMargin;
    private Category mCategory;

    public static ExploreFragment newInstance(Category category) {
        ExploreFragment fragment = new ExploreFragment();
        Bundle args = new Bundle();
        // onCreate reads this back unconditionally. A fragment built without newInstance has null
        // arguments and fails there.
        args.putSerializable(CATEGORY, category);
        fragment.setArguments(args);
        return fragment;
    }

    public static class ExploreAdapter extends FeedResponseRefreshAdapter<FeedItem> {

        protected int mCategoryId = 0;

        public ExploreAdapter(Context context, int categoryId) {
            super(context);
            mCategoryId = categoryId;
        }

        @Override
        public long getItemId(int position) {
            // The feed id serves as the item id, so an item keeps its id wherever it sits in the
            // list.
            return mItems.get(position).getFeedId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            FeedItem item = getItem(position);
            if (rowView == null) {
                rowView = ExploreViewBuilder.build(item, mContext);
            } else {
                ExploreViewBuilder.bind(item, rowView);
            }

            // Paging is triggered while binding: when a row near the end is shown and more items
            // may exist, the next page is requested.
            if (isCloseToEnd(position) && canLoadMoreItems()) {
                onBottomLoad();
            }

            return rowView;
        }

        /**
         * The builder supplies the view type, so rows are recycled only among items of the same
         * type. The bind branch in getView relies on that, because it fills an existing view in
         * place.
         */
        @Override
        public int getItemViewType(int position) {
            return ExploreViewBuilder.getItemViewType(getItem(position));
        }

        @Override
        public int getViewTypeCount() {
            return ExploreViewBuilder.getViewTypeCount();
        }

        @Override
        public void onWebServiceCall(JsonObject data, Response.Listener<ZalberenResponse<FeedResponse<FeedItem>>> listener, Response.ErrorListener errorListener) {
            // Every page request carries the category id that the adapter was constructed with.
            PostService.getExploreFeed(mCategoryId, data, listener, errorListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an ActionBarActivity, otherwise this cast throws. The two displayer
        // interfaces are optional, and each field stays null when the activity lacks that
        // interface.
        mActivity = (ActionBarActivity) activity;

        if (activity instanceof MainNavigationHandler.FeedItemDisplayer) {
            mDisplayer = (MainNavigationHandler.FeedItemDisplayer) activity;
        }

        if (activity instanceof MainNavigationHandler.CategoryYapDisplayer) {
            mCategoryYapDisplayer = (MainNavigationHandler.CategoryYapDisplayer) activity;
        }
    }

    /**
     * Invalidating the menu makes the framework call onPrepareOptionsMenu, which switches the
     * progress spinner to match the adapter's refresh state.
     */
    private RefreshAdapter.AdapterLoadListener mLoadListener = new RefreshAdapter.AdapterLoadListener() {

        @Override
        public void onAdapterLoadStarted() {
            mActivity.supportInvalidateOptionsMenu();
        }

        @Override
        public void onAdapterLoadComplete() {
            mActivity.supportInvalidateOptionsMenu();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This requires the CATEGORY argument set by newInstance. Its id drives both the feed
        // request and the menu choice.
        mCategory = (Category) getArguments().getSerializable(CATEGORY);
        mAdapter = new ExploreAdapter(getActivity(), mCategory.id);
        mAdapter.setAdapterLoadListener(mLoadListener);
        // Ten units are converted to pixels once and used both as the grid's side padding and as
        // the gap between items.
        mMargin = ViewUtils.toPixels(10f,getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mExploreView = new StaggeredGridView(getActivity());
        mExploreView.setId(GRIDVIEW_ID);
        mExploreView.setPadding(mMargin, 0, mMargin, 0);
        mExploreView.setSelector(R.drawable.explore_item_selected);
        mExploreView.setDrawSelectorOnTop(true);
        mExploreView.setColumnCount(COLUMN_COUNT);
        mExploreView.setItemMargin(mMargin);
        mExploreView.setOnItemClickListener(this);
        mExploreView.setAdapter(mAdapter);

        mAdapter.onScroll(null, 0, COLUMN_COUNT, mAdapter.getCount()); // loads initial data

        return mExploreView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Activities that draw their own title receive it through CustomTitleActionBarListener;
        // all others get the support action bar title.
        if (mActivity instanceof CustomTitleActionBarListener) {
            ((CustomTitleActionBarListener) mActivity).setCustomTitle(mCategory.name);
        } else {
            mActivity.getSupportActionBar().setTitle(mCategory.name);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (mCategory.id == 0) { // everything category
            inflater.inflate(R.menu.menu_search, menu);
        } else {
            inflater.inflate(R.menu.menu_category_more, menu);
            final MenuItem item = menu.findItem(R.id.menu_category_more);

            // A menu item with a custom action view does not reach onOptionsItemSelected when that
            // view is clicked, so the click is forwarded by hand.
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
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mAdapter != null) {
            // The spinner stays visible while either end of the feed is loading.
            boolean isRefreshing = mAdapter.isBottomRefreshing() || mAdapter.isTopRefreshing();
            mActivity.setSupportProgressBarIndeterminateVisibility(isRefreshing);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the title and the spinner on detach keeps the next screen from inheriting this
        // category's title or a spinning indicator.
        if (mActivity instanceof CustomTitleActionBarListener) {
            ((CustomTitleActionBarListener)mActivity).setCustomTitle("");
        } else {
            mActivity.getSupportActionBar().setTitle("");
        }
        mActivity.setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.menu_home_refresh:
                // The menu is invalidated right after the refresh starts, so the spinner appears
                // immediately.
                mAdapter.refreshTop();
                mActivity.supportInvalidateOptionsMenu();
                handled = true;
                break;
            case R.id.menu_home_search:
                ((NavigationCallback)mActivity).navigateTo(new SearchFragment());
                handled = true;
                break;
            case R.id.menu_category_more:
                // Opens the category itself as a feed item of type Category.
                mDisplayer.onDisplayFeedItem(mCategory.getFeedId(), FeedType.Category);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
        Object item = mAdapter.getItem(position);
        // Posts in a specific category go to the category-aware displayer. The everything category
        // (id 0) and other kinds of items fall back to the generic displayer, and nothing happens
        // when the matching displayer is null.
        if (item instanceof CommonPostFeedItem && mCategoryYapDisplayer != null && mCategory.id != 0) {
            mCategoryYapDisplayer.displayYapForCategory((CommonPostFeedItem)item,mCategory);
        } else if (mDisplayer != null) {
            mDisplayer.onDisplayFeedItem((FeedItem) item);
        }
    }
}
