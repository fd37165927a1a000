package com.zalberen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.io.model.ExploreFilter;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.ws.FeedResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.ui.view.FeedItemView;
import com.zalberen.ui.view.HeaderFilterView;

/**
 * The home feed: posts, re-yaps, stories, brands, categories, missions, ads, community leaders
 * and points notifications, paged from the home feed service with the filter picked in the
 * list's HeaderFilterView.
 */
public class HomeFeedAdapter extends FeedResponseRefreshAdapter<FeedItem> implements
		HeaderFilterView.OnFilterSelectedListener {

	private ExploreFilter mFilter = ExploreFilter.All;

	public HomeFeedAdapter(Context context) {
		super(context);
	}

	@Override
	public long getItemId(int position) {
		return mItems.get(position).getFeedId();
	}

	@Override
	public int getItemViewType(int position) {
		return FeedViewBuilder.getItemViewType(getItem(position).getFeedType());
	}

	@Override
	public int getViewTypeCount() {
		return FeedViewBuilder.VIEW_TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FeedItem item = getItem(position);
		// A recycled view only comes from a row of the same view type (getItemViewType works from
		// the feed type), so here it is rebound rather than rebuilt.
		if (convertView == null) {
			convertView = FeedViewBuilder.build(item, mContext, true);
		} else {
			((FeedItemView) convertView).bind(item);
		}
		return convertView;
	}

	@Override
	public void onWebServiceCall(JsonObject pagingData,
			Response.Listener<ZalberenResponse<FeedResponse<FeedItem>>> listener, Response.ErrorListener errorListener) {
		// The filter goes to the service as its enum ordinal, so reordering the ExploreFilter
		// constants changes which feed each header choice asks for.
		PostService.getFeedItems(mFilter.ordinal(), pagingData, listener, errorListener);
	}

	/**
	 * Empties the list; the list's next layout loads the first page with the new filter.
	 */
	@Override
	public void onFilterSelected(ExploreFilter filter) {
		// The filter is set before clear(), so the reload that follows the emptied list already
		// sends the new filter.
		mFilter = filter;
		clear();
	}
}
