package com.zalberen.ui.adapter;

import android.content.Context;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.io.ws.FeedResponse;
import com.zalberen.io.ws.ZalberenResponse;

import java.util.List;

/**
 * Base for adapters whose web service pages a FeedResponse with a JSON paging object; the object
 * from each response is sent with the next request.
 */
public abstract class FeedResponseRefreshAdapter<T> extends RefreshAdapter<T> {

	protected JsonObject mPagingData;

	public FeedResponseRefreshAdapter(Context context) {
		super(context);
		// newPagingData can be overridden and is called from this constructor, so an override runs
		// before its subclass's own fields are set.
		mPagingData = newPagingData();
	}

	/**
	 * Fresh paging state: page 1, going forward, with mItemsPerPage as the count.
	 */
	protected JsonObject newPagingData() {
		JsonObject pagingData = new JsonObject();
		pagingData.addProperty("Count", mItemsPerPage);
		// Sent as the enum's ordinal, so reordering PagingDirection changes what the server gets.
		pagingData.addProperty("Direction", FeedResponse.PagingDirection.Next.ordinal());
		pagingData.addProperty("Page", 1);
		return pagingData;
	}

	/**
	 * The paging state is reset with the items, so the next load starts again from page 1.
	 */
	@Override
	public void clear() {
		mPagingData = newPagingData();
		super.clear();
	}

	@Override
	public void onWebServiceCall(int count, Number lastId,
			final Response.Listener<ZalberenResponse<List<T>>> listener, Response.ErrorListener errorListener) {
		// a last id of -1 (a top refresh) restarts paging from page 1
		if (lastId != null && lastId.equals(-1)) {
			mPagingData = newPagingData();
		}
		onWebServiceCall(mPagingData, new Response.Listener<ZalberenResponse<FeedResponse<T>>>() {
			@Override
			public void onResponse(ZalberenResponse<FeedResponse<T>> resp) {
				// A response without paging data keeps the last paging object, so the next request
				// sends it again.
				if (resp.response.data.pagingData != null) {
					mPagingData = resp.response.data.pagingData.getAsJsonObject();
				}
				// The paging state is stored first, so a load started by the listener already asks
				// for the next page.
				listener.onResponse(FeedResponse.toListResponse(resp));
			}
		}, errorListener);
	}

	public abstract void onWebServiceCall(JsonObject pagingData,
			Response.Listener<ZalberenResponse<FeedResponse<T>>> listener, Response.ErrorListener errorListener);
}
