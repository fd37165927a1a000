/*
 * Shows the categories of one offer type as a grid, inside a pull-to-refresh list, and opens the
 * offer list for the category the user picks. The OfferType comes in as a serializable extra;
 * without it the activity finishes at once. CategoryAdapter supplies the cells and GridViewAdapter
 * groups them into rows of three. The adapter's click listener is this activity, and it reads the
 * tapped cell's position from the view tag. The chosen category id is written into the shared
 * OfferType, which is then passed on, and the offer list's result is relayed to this activity's
 * caller.
 */
package com.zalberen.ui.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.R;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.OfferType;
import com.zalberen.ui.BaseActivity;
import com.zalberen.ui.adapter.CategoryAdapter;
import com.zalberen.ui.adapter.GridViewAdapter;
import com.zalberen.ui.adapter.RedeemItemsAdapter;
import com.zalberen.util.ViewUtils;

public class CategorySelectActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Number of cells GridViewAdapter puts in each row; with 10 categories that is four rows, the
	 * last holding one cell.
	 */
	public static final int GRID_COLUMNS 	= 3;
	/**
	 * In dp; ViewUtils.toPixels turns it into pixels, used both for the gap between columns and
	 * the row dividers.
	 */
	public static final int DIVIDER_DIMEN 	= 1;
	
	private PullToRefreshListView mPullToRefreshList;
	private OfferType mOfferType;
	private CategoryAdapter mAdapter;
	private GridViewAdapter mGridWrapper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mOfferType = (OfferType)getIntent().getSerializableExtra("offer_type");
		// Without an offer type there is nothing to list; the else keeps the setup from running on
		// a null value.
		if(mOfferType == null)
			finish();
		else {
			setCustomTitle(R.string.category_select);
			mAdapter = new CategoryAdapter(this);
			mAdapter.setOnClickListener(this);
			mGridWrapper = new GridViewAdapter(mAdapter);
			Drawable divider = new ColorDrawable(getResources().
					getColor(R.color.zalberen_gray));
			mGridWrapper.setDivider(divider);
			mGridWrapper.setDividerWidth(ViewUtils.toPixels(DIVIDER_DIMEN, this));
			mGridWrapper.setNumberOfColumns(GRID_COLUMNS);
			
			mPullToRefreshList = new PullToRefreshListView(this);
			Drawable dividerList = new ColorDrawable(getResources().
					getColor(R.color.zalberen_gray));
			ListView listView = mPullToRefreshList.getRefreshableView();
			listView.setDivider(dividerList);
			listView.setDividerHeight(ViewUtils.toPixels(DIVIDER_DIMEN, this));
			listView.setSelector(android.R.color.transparent);
			mPullToRefreshList.setBackgroundColor(getResources().
					getColor(R.color.activity_background));
			// Handed to the adapter so it can bind the list's refresh behaviour to its own
			// loading.
			mAdapter.initPullToRefreshListView(mPullToRefreshList);
			mPullToRefreshList.setAdapter(mGridWrapper);
			setContentView(mPullToRefreshList);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The offer list's result is handed on, so a redeem made there reaches the caller.
		setResult(resultCode, data);
	}
	@Override
	public void onClick(View v) {
		// The tag is the ViewHolder that CategoryAdapter sets on each cell; its position indexes
		// into the adapter's items.
		CategoryAdapter.ViewHolder holder = (CategoryAdapter.ViewHolder)v.getTag();
		Category category = mAdapter.getItem(holder.position);
		// Changes the activity's own OfferType, so choosing a second category overwrites the first
		// id before the next launch.
		mOfferType.categoryId = category.id;
		Intent offerListIntent = new Intent(this, OfferListActivity.class);
		offerListIntent.putExtra("offer_type", mOfferType);
		// Started for a result so onActivityResult can relay it back to this activity's caller.
		startActivityForResult(offerListIntent, RedeemItemsAdapter.OFFER_REDEEM_CODE);
	}

}
