/*
 * Shows a drop-down popup with a grid of up to ten Category or Brand feed items, each as a
 * thumbnail and a two-line name. A caller passes the list through setExpertise, which keeps that
 * list itself and refreshes the grid; showAsDropDown then sorts it by name and opens the popup
 * only when it has entries. Touching outside dismisses the popup, and choosing a cell dismisses it
 * too before passing the chosen item to the context, which must implement FeedItemDisplayer.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Brand;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.FeedItem;
import com.zalberen.ui.MainNavigationHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Popup for User Expertise
 */
public class UserExpertisePopup extends PopupWindow implements
		OnItemClickListener {
	/**
	 * Cap on grid cells: with 14 items, getCount reports 10, so only the first ten after sorting
	 * appear.
	 */
	private static final int MAX_ITEM_COUNT = 10;

	private GridView mGridView;
	private List<FeedItem> mCategories = new ArrayList<FeedItem>();
	private LayoutInflater mInflater;
	private Context mContext;

	/**
	 * Reads mCategories on every call, so setExpertise only needs to notify it after swapping the
	 * list.
	 */
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				// Text styling is applied once at inflation; recycled cells come back through the
				// tag already styled.
				convertView = mInflater.inflate(R.layout.category_item, null);
				viewHolder = new ViewHolder();
				viewHolder.mCategoryImage = (ImageView) convertView
						.findViewById(R.id.category_image);
				viewHolder.mCategoryTextView = (TextView) convertView
						.findViewById(R.id.category_name);
				viewHolder.mCategoryTextView
						.setTextColor(Color.WHITE);
				viewHolder.mCategoryTextView.setLines(2);
				viewHolder.mCategoryTextView.setGravity(Gravity.CENTER);
				viewHolder.mCategoryTextView.setMaxLines(2);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			FeedItem feedItem = getItem(position);

			// Any item that is not a Category is cast to Brand, so the list must hold only these
			// two types or a ClassCastException follows.
			if (feedItem instanceof Category) {
				YappImageLoader.getInstance().loadImage(
						((Category) feedItem).thumbnail,
						viewHolder.mCategoryImage);
			} else {
				YappImageLoader.getInstance().loadImage(
						((Brand) feedItem).image, viewHolder.mCategoryImage);
			}

			String name = feedItem instanceof Category ? ((Category) feedItem).name
					: ((Brand) feedItem).brandName;
			viewHolder.mCategoryTextView.setText(name);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return mCategories.get(position).getFeedId();
		}

		@Override
		public FeedItem getItem(int position) {
			return mCategories.get(position);
		}

		@Override
		public int getCount() {
			// Returns 0 for a null list, so setExpertise(null) empties the grid without failing.
			return mCategories == null ? 0 : Math.min(mCategories.size(),
					MAX_ITEM_COUNT);
		}

		class ViewHolder {
			ImageView mCategoryImage;
			TextView mCategoryTextView;
		}
	};

	public UserExpertisePopup(Context context) {
		super(context);
		mContext = context;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setTouchable(true);
		setFocusable(true);
		setOutsideTouchable(true);
		// Consumes ACTION_OUTSIDE events and dismisses; setOutsideTouchable(true) above is what
		// lets those outside touches reach this listener.
		setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return true;
				}
				return false;
			}
		});

		mInflater = LayoutInflater.from(context);
		View contentView = mInflater.inflate(R.layout.yap_expertise_popup, null);
		setContentView(contentView);

		mGridView = (GridView) contentView.findViewById(R.id.expertise_griview);
		mGridView.setSelector(R.drawable.item_selector);
		mGridView.setDrawSelectorOnTop(true);
		mGridView.setOnItemClickListener(this);
		mGridView.setAdapter(mAdapter);
	}

	public void setExpertise(List<FeedItem> expertise) {
		// Stores the caller's list itself, so the in-place sort in showAsDropDown reorders that
		// same list.
		this.mCategories = expertise;
		mAdapter.notifyDataSetChanged();
	}

	private void sortItems() {
		Comparator<FeedItem> comparator = new Comparator<FeedItem>() {
			@Override
			public int compare(FeedItem lhs, FeedItem rhs) {
				String leftName = lhs instanceof Category ? ((Category) lhs).name
						: ((Brand) lhs).brandName;
				String rightName = rhs instanceof Category ? ((Category) rhs).name
						: ((Brand) rhs).brandName;

				// String.compareTo is case-sensitive, so "Zoo" sorts before "apple"; every item
				// needs a non-null name or the sort throws.
				return leftName.compareTo(rightName);
			}
		};

		Collections.sort(mCategories, comparator);
	}

	@Override
	public void showAsDropDown(View anchor) {
		// A null or empty list leaves the popup unshown; sorting happens before the refresh so the
		// ten visible cells are the first ten by name.
		if (mCategories != null && mCategories.size() != 0) {
			sortItems();
			mAdapter.notifyDataSetChanged();
			super.showAsDropDown(anchor);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Dismisses before navigating; the displayer cast requires the constructor's context to
		// implement FeedItemDisplayer.
		dismiss();
		MainNavigationHandler.FeedItemDisplayer displayer = (MainNavigationHandler.FeedItemDisplayer) mContext;
		displayer.onDisplayFeedItem((FeedItem) mAdapter.getItem(position));
	}

}
