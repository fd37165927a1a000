/*
 * Lists stories on the explore screen and chooses which set to load from builder-style setters:
 * one brand's stories, one user's stories, or all stories. Each setter returns the adapter so
 * calls can be chained, as in new StoryAdapter(c).loadByUserId(5).withEllipsis(true, l). Rows are
 * ExploreSliverView instances, built once and rebound on reuse. Tapping a row hands its story to
 * the hosting context, which must implement MainNavigationHandler.FeedItemDisplayer.
 */
package com.zalberen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.ui.view.ExploreSliverView;

public class StoryAdapter extends PagingDataRefreshAdapter<StorySliverData>
{
	/**
	 * -1 means unset. onWebServiceCall checks the brand before the user, so when both are set only
	 * the brand's stories are requested.
	 */
	private long mUserId = -1;
	private long mBrandId = -1;
	private ExploreSliverView.OnEllipsisClickListener mEllipsisClickListener;
	private boolean mShowEllipsis = false;
	private boolean mSameHeight = false;

	public StoryAdapter(Context context)
	{
		super(context);
	}

	public StoryAdapter loadByUserId(long userId)
	{
		mUserId = userId;
		return this;
	}

	public StoryAdapter loadByBrandId(long brandId)
	{
		mBrandId = brandId;
		return this;
	}

	public StoryAdapter displayAtSameHeight()
	{
		mSameHeight = true;
		return this;
	}

	/**
	 * Turning on the ellipsis option always forces equal row heights too.
	 */
	public StoryAdapter withEllipsis(boolean showEllipsis, ExploreSliverView.OnEllipsisClickListener listener)
	{
		mShowEllipsis = showEllipsis;
		mEllipsisClickListener = listener;
		return displayAtSameHeight();
	}

	@Override
	public long getItemId(int position)
	{
		// Stable ids come from the story id rather than from the position.
		return mItems.get(position).storyId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		ExploreSliverView rowView = (ExploreSliverView) convertView;
		final StorySliverData item = getItem(position);
		if (rowView == null)
		{
			// Only build receives the same-height and ellipsis flags; bind is given just the item.
			rowView = (ExploreSliverView) ExploreViewBuilder.build(item, mContext, mSameHeight,
					mShowEllipsis);
		}
		else ExploreViewBuilder.bind(item, rowView);
		if (mShowEllipsis)
		{
			rowView.showStoryEllipsis(true);
			rowView.setOnEllipsisClickListener(mEllipsisClickListener);
		}
		// A new listener is set on every bind so that a click reports this position's item, not
		// the item the recycled view showed first.
		rowView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainNavigationHandler.FeedItemDisplayer) mContext).onDisplayFeedItem(item);
			}
		});
		return rowView;
	}

	@Override
	public void onWebServiceCall(JsonObject data,
			Response.Listener<ZalberenResponse<PagingDataResponse<StorySliverData>>> listener,
			Response.ErrorListener errorListener)
	{
		if (mBrandId != -1) PostService.getStoriesByBrand(mBrandId, data, listener, errorListener);
		else if (mUserId != -1) PostService.getStoriesByUser(mUserId, data, listener, errorListener);
		else PostService.getStories(data, listener, errorListener);
	}
}
