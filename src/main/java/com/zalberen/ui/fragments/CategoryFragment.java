/*
 * Shows categories, loaded a page at a time through CategoryService, as a two-column grid inside a
 * pull-to-refresh list, and lets the user toggle each one on or off. CategoryAdapter supplies one
 * cell per category, and GridViewAdapter wraps it to lay the cells out in columns. Each cell sends
 * its clicks to the fragment. The fragment maps the clicked position to a category id, flips that
 * id in mSelectedIds and redraws, so selected cells show in bold on white. Callers read the result
 * through getSelectedCategories.
 */
package com.zalberen.ui.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Category;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.CategoryService;
import com.zalberen.ui.adapter.GridViewAdapter;
import com.zalberen.ui.adapter.PagingDataRefreshAdapter;
import com.zalberen.util.FontManager;
import com.zalberen.util.ViewUtils;

import java.util.ArrayList;

public class CategoryFragment extends Fragment implements View.OnClickListener
{
    /* Members */
    private View categoryView;
    private PullToRefreshListView mCategoryGridView;
    private CategoryAdapter mAdapter;
    private GridViewAdapter mGridWrapper;
    /**
     * Ids the user has selected, in click order. onClick edits this list and getView reads it to
     * style each cell. It is created in onCreate, so every new fragment instance starts with it
     * empty.
     */
    private ArrayList<Integer> mSelectedIds;

    /* Static Methods */
    public static CategoryFragment newInstance()
    {
        return new CategoryFragment();
    }

    /* Methods for Lifecycle */
    public CategoryFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mAdapter = new CategoryAdapter(getActivity());
        mGridWrapper = new GridViewAdapter(mAdapter);
        // Places two category cells side by side in each list row.
        mGridWrapper.setNumberOfColumns(2);
        mSelectedIds = new ArrayList<Integer>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        categoryView = inflater.inflate(R.layout.fragment_welcome_categories, null);
        mCategoryGridView = (PullToRefreshListView) categoryView.findViewById(R.id.categories_gridview);

        ListView listView = mCategoryGridView.getRefreshableView();

        ColorDrawable divider = new ColorDrawable(getResources().getColor(R.color.zalberen_gray));
        listView.setDivider(divider);
        // The row divider here and the column divider below both use ViewUtils.toPixels(1, ...),
        // so horizontal and vertical lines have the same thickness.
        listView.setDividerHeight(ViewUtils.toPixels(1, getActivity()));
        // With a transparent selector, the selected look comes only from the white background and
        // bold font set in getView, not from the list's press highlight.
        listView.setSelector(android.R.color.transparent);

        mCategoryGridView.setBackgroundColor(getResources().getColor(R.color.activity_background));
        mAdapter.initPullToRefreshListView(mCategoryGridView);
        mCategoryGridView.setAdapter(mGridWrapper);

        ColorDrawable columnDivider = new ColorDrawable(getResources().getColor(R.color.zalberen_gray));
        mGridWrapper.setDivider(columnDivider);
        mGridWrapper.setDividerWidth(ViewUtils.toPixels(1, getActivity()));
        
        return categoryView;
    }

    /* Methods for inherited interface implementation */
    public ArrayList<Integer> getSelectedCategories()
    {
        // Returns the live list, not a copy, so later clicks keep changing what a caller holds.
        return mSelectedIds;
    }

    @Override
    public void onClick(View v)
    {
        // The row's tag is its ViewHolder, and the holder's text view carries the position set in
        // getView. Both are rewritten on every bind, so this lookup stays correct when rows are
        // recycled.
        int position = (Integer) ((CategoryAdapter.ViewHolder) v.getTag()).mCategoryTextView.getTag();
        // The id is cast to int and then boxed as Integer so that remove below calls
        // remove(Object) and deletes the id itself. An int argument would pick remove(int) and
        // delete by index instead.
        Integer categoryId = (int) mAdapter.getItemId(position);
        
        if (!mSelectedIds.contains(categoryId))
        {
            mSelectedIds.add(categoryId);
        }
        else
        {
            mSelectedIds.remove(categoryId);
        }
        // Sends every visible cell through getView again so its font and background follow the new
        // selection.
        mAdapter.notifyDataSetChanged();
    }

    /* Custom Classes */
    class CategoryAdapter extends PagingDataRefreshAdapter<Category>
    {
        private FontManager mFontManager = FontManager.getInstance(ZalberenApplication.getInstance());

        public CategoryAdapter(Context context)
        {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses the recycled view and its ViewHolder when one is given, and inflates and tags
            // a new cell only when convertView is null.
            View rowView = convertView;
            ViewHolder holder;
            if (rowView == null)
            {
                rowView = mInflater.inflate(R.layout.category_item, null);
                holder = new ViewHolder();
                holder.mCategoryImage = (ImageView) rowView.findViewById(R.id.category_image);
                holder.mCategoryTextView = (TextView) rowView.findViewById(R.id.category_name);
                rowView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) rowView.getTag();
            }

            Category category = getItem(position);
            holder.mCategoryTextView.setTag(Integer.valueOf(position));

            // Selected ids get the bold font on white and the others get the regular font on a
            // transparent background. Both states are set every time because a recycled cell may
            // still carry the other one.
            if (mSelectedIds.contains(category.id))
            {
                holder.mCategoryTextView.setTypeface(mFontManager.getZalberenBoldFont());
                rowView.setBackgroundColor(getResources().getColor(R.color.white));
            }
            else
            {
                holder.mCategoryTextView.setTypeface(mFontManager.getZalberenRegularFont());
                rowView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }

            YappImageLoader.getInstance().loadImage(category.thumbnail, holder.mCategoryImage);
            holder.mCategoryTextView.setText(category.name);
            
            // The fragment itself handles the click and reads back the tags set above.
            rowView.setOnClickListener(CategoryFragment.this);

            return rowView;
        }

        @Override
        public long getItemId(int position)
        {
            // The category id serves as the item id, which onClick uses to turn a clicked position
            // into the value stored in mSelectedIds.
            return getItem(position).id;
        }

        @Override
        public void onWebServiceCall(JsonObject data,
                Response.Listener<ZalberenResponse<PagingDataResponse<Category>>> listener,
                Response.ErrorListener errorListener)
        {
            // The request body and both listeners come from the caller and are passed unchanged to
            // CategoryService.getCategories.
            CategoryService.getCategories(data, listener, errorListener);
        }

        public class ViewHolder
        {
            ImageView mCategoryImage;
            TextView mCategoryTextView;

            public ViewHolder()
            {
            }
        }
    }
}
