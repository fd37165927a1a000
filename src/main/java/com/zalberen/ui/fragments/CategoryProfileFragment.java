/*
 * Shows a category as a profile screen built on ProfileFragment, with people, yaps and brands tabs
 * whose adapters are created for the category's id. The category arrives in the arguments either
 * as a whole object or as an id alone. In the id case, onCreate asks CategoryService for the
 * category and onResponse fills the header once it answers; a whole category is shown as soon as
 * the view exists. The tab adapters need only the id, so they are set up at once in both cases.
 */
package com.zalberen.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Category;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.CategoryService;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.adapter.BrandAdapter;
import com.zalberen.ui.adapter.FollowerAdapter;
import com.zalberen.ui.adapter.YapAdapter;
import com.zalberen.util.ViewUtils;

public class CategoryProfileFragment extends ProfileFragment implements Response.Listener<ZalberenResponse<Category[]>>,
        Response.ErrorListener
{
    /* Constants */
    public static final String CATEGORY = "category";
    /**
     * Private key that the id-only newInstance writes and onCreate reads back.
     */
    private static final String CATEGORY_ID = "category_id";

    /* Members */
    private Category mCategory;
    /**
     * Set in onCreate from whichever argument was given, so isSameProfile works even before the
     * category itself has loaded.
     */
    private long mCategoryId;

    /* Static Methods */
    public static CategoryProfileFragment newInstance(Category category)
    {
        CategoryProfileFragment mCategoryFragment = new CategoryProfileFragment();
        Bundle mBundle = new Bundle();
        mBundle.putSerializable(CATEGORY, category);
        mCategoryFragment.setArguments(mBundle);
        return mCategoryFragment;
    }

    public static CategoryProfileFragment newInstance(long id)
    {
        CategoryProfileFragment mCategoryFragment = new CategoryProfileFragment();
        Bundle mBundle = new Bundle();
        mBundle.putLong(CATEGORY_ID, id);
        mCategoryFragment.setArguments(mBundle);
        return mCategoryFragment;
    }

    /* Methods for Lifecycle */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        infoPageCount = 1;
        mCategory = (Category) getArguments().getSerializable(CATEGORY);
        if (mCategory == null)
        {
            // No category in the arguments means the id overload was used; if no id was stored
            // either, getLong returns 0.
            mCategoryId = getArguments().getLong(CATEGORY_ID);
            CategoryService.getById(mCategoryId, this, this);
            // The spinner stays on until onResponse or onErrorResponse turns it off.
            mActivity.setSupportProgressBarIndeterminateVisibility(true);
        }
        else
        {
            mCategoryId = mCategory.id;
        }
        
        // Both branches above have already set the field to the category's id, so this local holds
        // that same value.
        long mCategoryId = mCategory == null ? this.mCategoryId : mCategory.id;
        // Adapters are added in the same order as the tabs in onCreateView: people, yaps, brands.
        mAdapterList.add(new FollowerAdapter(mActivity).loadByCategoryId(mCategoryId,
                FollowerAdapter.FollowerPurpose.GetFeaturedUsers));
        mAdapterList.add(new YapAdapter(mActivity).loadByCategoryId(mCategoryId));
        mAdapterList.add(new BrandAdapter(mActivity, mCategoryId));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View profileView = super.onCreateView(inflater, container, savedInstanceState);
        mDescription1.setVisibility(View.VISIBLE);
        mDescription2.setVisibility(View.GONE);
        mInfoPager.setVisibility(View.GONE);
        
        addTab(R.string.people_tab);
        addTab(R.string.yaps_tab);
        addTab(R.string.brands_tab);
        return profileView;
    }
    
    @Override
    protected int getDefaultTabNumber()
    {
        return 1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Only the whole-category case can fill the header here. In the id case mCategory is still
        // null, and onResponse calls populateData later.
        if (mCategory != null)
        {
            populateData();
        }
    }

    /* Methods for recieving callbacks */
    @Override
    public void onErrorResponse(VolleyError error)
    {
        // Skips all UI work when mActivity is null at the time the reply arrives.
        if (mActivity != null)
        {
            mActivity.setSupportProgressBarIndeterminateVisibility(false);
            ViewUtils.showDialog(mActivity, error.getMessage());
        }
    }

    @Override
    public void onResponse(ZalberenResponse<Category[]> resp)
    {
        // Only the first element of the returned array is used; a null or empty array leaves the
        // header unfilled.
        if (mActivity != null && resp.response.data != null && resp.response.data.length > 0)
        {
            mCategory = resp.response.data[0];
            populateData();
            mActivity.setSupportProgressBarIndeterminateVisibility(false);
        }
    }

    /* Methods */
    private void populateData()
    {
        if (mActivity instanceof CustomTitleActionBarListener)
        {
            ((CustomTitleActionBarListener) mActivity).setCustomTitle("@" + mCategory.name);
        }
        // The tab row is enabled and shown only now that a category exists to describe.
        mTabContainer.setEnabled(true);
        mTabContainer.setVisibility(View.VISIBLE);
        mDescription1.setText(mCategory.description);
        mProfileCounters.setVisibility(View.GONE);
        mFollowButton.setVisibility(View.GONE);
        // Id 0 takes its image from Category.getEverythingCategoryImage instead of loading a
        // thumbnail.
        if (mCategory.id == 0)
        {
            mProfileImageView.setImageResource(Category.getEverythingCategoryImage());
        }
        else
        {
            YappImageLoader.getInstance().loadImage(mCategory.thumbnail, mProfileImageView);
        }
    }

    @Override
    public boolean isSameProfile(long feedId)
    {
        // Compares against the id taken from the arguments, so feed id 5 matches a fragment
        // created for category 5 whether or not its data has arrived.
        return feedId == mCategoryId;
    }
}
