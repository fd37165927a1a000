/*
 * Lists feed posts filtered by a single source chosen through the loadBy setters, and pages them
 * through the post service. Each setter stores its id and clears the current items, so rows from
 * an earlier filter are dropped. The adapter registers itself with the event broadcast manager as
 * soon as it is created. Rows are built once by FeedViewBuilder and rebound through
 * FeedItemView.bind on reuse, and their stable ids come from the feed id.
 */
package com.zalberen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.io.EventBroadCastManager;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.ui.view.FeedItemView;

public class YapAdapter extends PagingDataRefreshAdapter<FeedItem>
{
	public YapAdapter(Context context)
	{
		super(context);
		EventBroadCastManager.getInstance().registerEventListener(this);
	}

	/**
	 * -1, or null for the location, means unset. Setting one filter does not reset the others, so
	 * the order in onWebServiceCall decides: user, brand, mission, location, hashtag, then
	 * category. For example, after loadByUserId(3) and loadByHashtag(9), only the user's posts are
	 * requested.
	 */
	private long mUserId = -1;
	private long mBrandId = -1;
	private long mMissionId = -1;

	private long mCategoryId = -1;
	private long mHashtagId = -1;
	private String mLocationId = null;

	public YapAdapter loadByUserId(long userId)
	{
		mUserId = userId;
		clear();
		return this;
	}

	public YapAdapter loadByBrand(long brandId)
	{
		mBrandId = brandId;
		clear();
		return this;
	}

	public YapAdapter loadByCategoryId(long categoryId)
	{
		mCategoryId = categoryId;
		clear();
		return this;
	}

	public YapAdapter loadByMission(long missionId)
	{
		mMissionId = missionId;
		clear();

		return this;
	}

	public YapAdapter loadByLocation(String locationId)
	{
		mLocationId = locationId;
		clear();
		return this;
	}

	public YapAdapter loadByHashtag(long hashtagId)
	{
		mHashtagId = hashtagId;
		clear();
		return this;
	}

	@Override
	public long getItemId(int position)
	{
		return mItems.get(position).getFeedId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		FeedItem feedItem = getItem(position);
		// The true flag is passed only when a view is built; bind receives just the item.
		if (convertView == null) convertView = FeedViewBuilder.build(feedItem, mContext, true);
		else ((FeedItemView) convertView).bind(feedItem);
		return convertView;
	}

	@Override
	public void onWebServiceCall(JsonObject data,
			Response.Listener<ZalberenResponse<PagingDataResponse<FeedItem>>> listener,
			Response.ErrorListener errorListener)
	{
		if (mUserId != -1) PostService.getPostsByUser(data, mUserId, listener, errorListener);
		else if (mBrandId != -1) PostService.getPostsByBrand(data, mBrandId, listener, errorListener);
		else if (mMissionId != -1)
			PostService.getPostsByMission(data, mMissionId, listener, errorListener);
		else if (mLocationId != null)
			PostService.getPostsByLocation(data, mLocationId, listener, errorListener);
		else if (mHashtagId != -1)
			PostService.getPostsByHashtag(data, mHashtagId, listener, errorListener);
		else if (mCategoryId != -1)
		{
			PostService.getFeedByCategory(data, mCategoryId, listener, errorListener);
		}
	}
}
