/*
 * Feeds category cells to a paging list. The base class requests pages through onWebServiceCall,
 * which hands the paging object to the category service. getView inflates category_item once per
 * view, stores a ViewHolder as the view's tag, and rebinds that holder for each position.
 */
package com.zalberen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Category;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.CategoryService;

/**
 * Pages through all categories, one image and name per cell; a tap goes to the listener set with
 * setOnClickListener, and the tapped view's tag is its ViewHolder with the item's position.
 */
public class CategoryAdapter extends PagingDataRefreshAdapter<Category> {

	/**
	 * This must be set before any cells are built, because it is attached only when a cell is
	 * first inflated. Setting it later does not reach the cells that already exist.
	 */
	private View.OnClickListener mOnClickListener;

	public CategoryAdapter(Context context) {
		super(context);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mOnClickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.category_item, null);
			holder = new ViewHolder();
			holder.mCategoryImage = (ImageView) rowView.findViewById(R.id.category_image);
			holder.mCategoryTextView = (TextView) rowView.findViewById(R.id.category_name);
			rowView.setTag(holder);
			rowView.setOnClickListener(mOnClickListener);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		// This is rewritten on every bind because a recycled cell keeps its holder while its
		// position changes. A click handler reading the tag therefore gets the cell's current
		// position.
		holder.position = position;
		Category category = getItem(position);
		YappImageLoader.getInstance().loadImage(category.thumbnail, holder.mCategoryImage);
		holder.mCategoryTextView.setText(category.name);
		return rowView;
	}

	@Override
	public void onWebServiceCall(JsonObject pagingData,
			Response.Listener<ZalberenResponse<PagingDataResponse<Category>>> listener,
			Response.ErrorListener errorListener) {
		CategoryService.getCategories(pagingData, listener, errorListener);
	}

	/**
	 * Held as the tag of each cell view.
	 */
	public static class ViewHolder {
		/**
		 * It is public so the click listener, which lives outside the adapter, can map the tapped
		 * cell back to its item.
		 */
		public int position;
		ImageView mCategoryImage;
		TextView mCategoryTextView;
	}
}
