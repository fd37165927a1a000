/*
 * Shows a category picker: an embedded search fragment sits above a list of categories that are
 * fetched page by page from the category service, and a local "everything" entry always comes
 * first. The adapter is built once in onCreate and reused by every view that onCreateView builds,
 * so loaded categories outlive a destroyed view. Tapping a row asks the host activity to navigate
 * to that category's profile.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Category;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.CategoryService;
import com.zalberen.ui.NavigationCallback;
import com.zalberen.ui.adapter.PagingDataRefreshAdapter;
import com.zalberen.util.ViewUtils;

public class ExploreFilterFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	private NavigationCallback mNavListener;
	private ListView mFilterListView;
	private ExploreFilterAdapter mAdapter;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// NavigationCallback, so the fragment can only be attached to activities that do.
		mNavListener = (NavigationCallback) activity;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView because onCreate runs once per fragment
        // instance, while the view can be rebuilt several times.
        mAdapter = new ExploreFilterAdapter(getActivity());
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		LinearLayout searchLayout = new LinearLayout(getActivity());
		LinearLayout.LayoutParams searchLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int topBottomPadding = ViewUtils.toPixels(5f, getActivity());
		int bottomMargin = ViewUtils.toPixels(2f, getActivity());
		searchLayout.setPadding(0, topBottomPadding, 0, topBottomPadding);
		searchLayout.setBackgroundColor(getResources().getColor(R.color.zalberen_light_gray));
		searchLayoutParams.setMargins(0, 0, 0, bottomMargin);
		searchLayout.setLayoutParams(searchLayoutParams);
		
		FragmentManager fragMan = getChildFragmentManager();
		FragmentTransaction fragTransaction = fragMan.beginTransaction();
		// The search fragment needs a container with an id. The id must be set before getId() is
		// read for the transaction below.
		searchLayout.setId(710);
		Fragment searchFragment = new SearchFragment();
		Bundle searchArguments = new Bundle();
		searchArguments.putBoolean(SearchFragment.ARGUMENT_EMBEDDED, true);
		searchFragment.setArguments(searchArguments);
		// Added once: on a recreated view the child manager puts the search fragment it keeps back.
		if (fragMan.findFragmentByTag("SearchFragment") == null) {
			fragTransaction.add(searchLayout.getId(),searchFragment, "SearchFragment");
			fragTransaction.commit();
		}
		
		mFilterListView = new ListView(getActivity());
		// Android saves and restores a view's state, such as the scroll position, only when the
		// view has an id.
		mFilterListView.setId(711);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mFilterListView.setLayoutParams(params);
		// A transparent divider that is one unit tall (converted by ViewUtils.toPixels) leaves a
		// thin gap between rows instead of a drawn line.
		mFilterListView.setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		mFilterListView.setDividerHeight(ViewUtils.toPixels(1f, getActivity()));
		mFilterListView.setSelector(R.drawable.item_selector);
		mFilterListView.setDrawSelectorOnTop(true);
		mFilterListView.setOnItemClickListener(this);
		mAdapter.initListView(mFilterListView);
		mFilterListView.setAdapter(mAdapter);
		
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.addView(searchLayout);
		linearLayout.addView(mFilterListView);
		return linearLayout;
	}
	
	/**
	 * Renders each Category row and lets the paging base class fetch further pages through
	 * CategoryService.
	 */
	class ExploreFilterAdapter extends PagingDataRefreshAdapter<Category> {
		
		class ViewHolder {
			ImageView filterImageView;
			TextView filterName;
		}
		
		public ExploreFilterAdapter(Context context) {
			super(context);
			Category everythingCat = Category.getEverythingCategory();
			// This is inserted at index 0 in the constructor, before any page arrives, so the
			// everything entry stays first. getView recognises it by its id of 0.
			mItems.add(0, everythingCat);
		}
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;

            // On first inflation the child views are looked up once and cached in the row's tag;
            // recycled rows reuse that holder instead of searching again.
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.explore_filter_item, parent, false);
                holder = new ViewHolder();
                holder.filterImageView = (ImageView) rowView.findViewById(R.id.filter_image);
                holder.filterName = (TextView) rowView.findViewById(R.id.filter_name);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            Category category = getItem(position);
            // Id 0 is the everything entry, which shows a local drawable rather than a thumbnail.
            // The request on the view is cancelled first, so a load still pending on this recycled
            // view for an earlier category is dropped before the local image is set.
            if (category.id == 0) {
                YappImageLoader.getInstance().cancelRequest(holder.filterImageView);
                holder.filterImageView.setImageResource(Category.getEverythingCategoryImage());
            } else {
                YappImageLoader.getInstance().loadImage(category.thumbnail, holder.filterImageView);
            }
            holder.filterName.setText(category.name);

            return rowView;
        }
		
		@Override
        public void onWebServiceCall(JsonObject data, Response.Listener<ZalberenResponse<PagingDataResponse<Category>>> listener, Response.ErrorListener errorListener) {
            // The base adapter calls this with its request data and callbacks, and each page
            // request goes through CategoryService.
            CategoryService.getCategories(data, listener, errorListener);
        }		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions at or past getCount() have no category behind them, so clicks there are
		// ignored.
		if(position < mAdapter.getCount()) {
            Category category = mAdapter.getItem(position);
			mNavListener.navigateTo(CategoryProfileFragment.newInstance(category));
		}
	}
	
	public void scrollToTop() {
	    // This works only after onCreateView has built the list; before that, mFilterListView is
	    // null.
	    mFilterListView.setSelection(0);
	}
}
