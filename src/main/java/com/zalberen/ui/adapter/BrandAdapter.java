/*
 * Supplies brand cards for one category to a paging list. The base class asks onWebServiceCall for
 * each page and passes its paging object, which goes to the brand service together with the
 * category id. getView builds a card, or rebinds a recycled one, through FeedViewBuilder.
 */
package com.zalberen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.io.model.Brand;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.BrandService;
import com.zalberen.ui.view.FeedItemView;

/**
 * Pages in the brands of a category, each drawn as a brand sliver with its follow button; a tap
 * opens the brand.
 */
public class BrandAdapter extends PagingDataRefreshAdapter<Brand> {

	private long mCategoryId;

	public BrandAdapter(Context context, long categoryId) {
		super(context);
		mCategoryId = categoryId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Brand brand = getItem(position);
		// A new card is built with reuse on, so a card set aside for this same context is taken
		// before a fresh one is made. A recycled view is cast to FeedItemView, which holds because
		// every view this adapter returns comes from FeedViewBuilder.
		if (convertView == null) convertView = FeedViewBuilder.build(brand, mContext, true);
		else ((FeedItemView) convertView).bind(brand);
		return convertView;
	}

	@Override
	public void onWebServiceCall(JsonObject data, Response.Listener<ZalberenResponse<PagingDataResponse<Brand>>> listener,
			Response.ErrorListener errorListener) {
		BrandService.getBrandForCategory(data, mCategoryId, listener, errorListener);
	}
}
