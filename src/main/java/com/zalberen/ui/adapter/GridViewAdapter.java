package com.zalberen.ui.adapter;

import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Shows another adapter's items as a grid in a ListView: each row of this adapter holds the next
 * mNumberOfColumns items side by side, optionally after a header cell and with dividers between
 * the columns. Changes of the wrapped adapter are passed on.
 */
public class GridViewAdapter extends BaseAdapter {

	private final BaseAdapter mWrappedAdapter;
	private int mNumberOfColumns = 1;
	private Drawable mDivider;
	private int mDividerWidth;
	private int mGravity;
	private int mMargin;
	private View mHeaderView;

	public GridViewAdapter(BaseAdapter wrappedAdapter) {
		mWrappedAdapter = wrappedAdapter;
		// Every change of the wrapped adapter rebuilds the rows.
		mWrappedAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	public BaseAdapter getWrappedAdapter() {
		return mWrappedAdapter;
	}

	public void setNumberOfColumns(int numberOfColumns) {
		mNumberOfColumns = numberOfColumns;
		notifyDataSetChanged();
	}

	/** Drawn between the columns of a row, mDividerWidth pixels wide. */
	public void setDivider(Drawable divider) {
		mDivider = divider;
	}

	public void setDividerWidth(int dividerWidth) {
		mDividerWidth = dividerWidth;
	}

	/** Gravity of the cells inside their row, e.g. Gravity.CENTER_VERTICAL. */
	public void setGravity(int gravity) {
		mGravity = gravity;
	}

	/** Space in pixels around each cell. */
	public void setMargin(int margin) {
		mMargin = margin;
	}

	/** A view shown in the first cell, before the wrapped adapter's items. */
	public void setHeaderView(View headerView) {
		mHeaderView = headerView;
		notifyDataSetChanged();
	}

	private int getCellCount() {
		return mWrappedAdapter.getCount() + (mHeaderView != null ? 1 : 0);
	}

	@Override
	public int getCount() {
		// Rounds up: 7 cells in 3 columns make 3 rows. The column count must be at least 1.
		return (getCellCount() + mNumberOfColumns - 1) / mNumberOfColumns;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		// A row holds one cell per column and a divider between each pair, 2n-1 children (5 for 3
		// columns). A row with another count, left from before a column change, is built anew.
		if (row == null || row.getChildCount() != mNumberOfColumns * 2 - 1) {
			row = new LinearLayout(parent.getContext());
			row.setOrientation(LinearLayout.HORIZONTAL);
			for (int column = 0; column < mNumberOfColumns; column++) {
				if (column > 0) {
					View divider = new View(parent.getContext());
					divider.setBackground(mDivider);
					// Without a divider drawable the divider takes no width.
					row.addView(divider, new LinearLayout.LayoutParams(mDivider != null ? mDividerWidth : 0,
							ViewGroup.LayoutParams.MATCH_PARENT));
				}
				// Zero width with weight 1 gives every cell an equal share of the row.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
						ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				params.setMargins(mMargin, mMargin, mMargin, mMargin);
				row.addView(new FrameLayout(parent.getContext()), params);
			}
		}
		row.setGravity(mGravity);

		for (int column = 0; column < mNumberOfColumns; column++) {
			// Cells sit at even child indexes and dividers at odd ones.
			FrameLayout cell = (FrameLayout) row.getChildAt(column * 2);
			// A header shifts items by one: with 3 columns, row 1 column 0 is item 2, and row 0
			// column 0 is -1, the header.
			int index = position * mNumberOfColumns + column - (mHeaderView != null ? 1 : 0);
			View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
			View view;
			if (index < 0) {
				view = mHeaderView;
			} else if (index < mWrappedAdapter.getCount()) {
				// A recycled cell view is handed back only to an item of the same view type.
				Integer type = mWrappedAdapter.getItemViewType(index);
				// The cell's tag holds the view type of the view it shows; the header view is
				// never handed to the wrapped adapter.
				boolean reusable = old != null && old != mHeaderView && type.equals(cell.getTag());
				view = mWrappedAdapter.getView(index, reusable ? old : null, cell);
				cell.setTag(type);
			} else {
				// Cells past the last item stay empty.
				view = null;
			}
			// The cell is only emptied when its view changes, so a reused view stays in place.
			if (view != old) {
				cell.removeAllViews();
				if (view != null) {
					// A view still in another cell is taken out first, as addView throws for a
					// view that has a parent.
					if (view.getParent() != null) {
						((ViewGroup) view.getParent()).removeView(view);
					}
					cell.addView(view);
				}
			}
		}
		return row;
	}
}
