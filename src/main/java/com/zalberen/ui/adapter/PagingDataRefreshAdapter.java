/*
 * Keeps a JSON paging cursor (Count, Direction, Page) between web service calls so each fetch
 * continues from where the last one ended. The cursor starts at page 1 and is replaced by whatever
 * paging data each response carries. Subclasses supply only the abstract call that takes the
 * cursor. The concrete override wraps their listener and turns the paging response into the list
 * response the base adapter expects. clear() and a last id of -1 both reset the cursor to page 1.
 */
package com.zalberen.ui.adapter;

import android.content.Context;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.io.ws.FeedResponse;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;

import java.util.List;

public abstract class PagingDataRefreshAdapter<T> extends RefreshAdapter<T> {

	protected JsonObject mPagingData;

	/**
	 * Direction is sent as the enum ordinal, so reordering PagingDirection changes the value the
	 * server receives.
	 */
	protected JsonObject newPagingData() {
		JsonObject pagingData = new JsonObject();
		pagingData.addProperty("Count", mItemsPerPage);
		pagingData.addProperty("Direction",
				FeedResponse.PagingDirection.Next.ordinal());
		pagingData.addProperty("Page", 1);
		return pagingData;
	}

	public PagingDataRefreshAdapter(Context context) {
		super(context);
		// The cursor must exist before the first call, because onWebServiceCall passes it on
		// without a null check.
		mPagingData = newPagingData();
	}
	public void clear() {
		mPagingData = newPagingData();
		super.clear();
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public void onWebServiceCall(int count, Number lastId,
			final Response.Listener<ZalberenResponse<List<T>>> listener,
			Response.ErrorListener errorListener) {
		// a last id of -1 restarts paging from page 1
		if (lastId != null && lastId.equals(-1))
			mPagingData = newPagingData();

		onWebServiceCall(mPagingData, new Response.Listener<ZalberenResponse<PagingDataResponse<T>>>() {
			@Override
			public void onResponse(ZalberenResponse<PagingDataResponse<T>> resp) {
				// When a response has no paging data the old cursor is kept, so the next call
				// repeats the same page request.
				if(resp.response.data.pagingData != null) {
					mPagingData = resp.response.data.pagingData
							.getAsJsonObject();
				}
				listener.onResponse(PagingDataResponse.toListResponse(resp));
			}
		}, errorListener);
	}

	public abstract void onWebServiceCall(final JsonObject pagingData,
			final Response.Listener<ZalberenResponse<PagingDataResponse<T>>> listener,
			Response.ErrorListener errorListener);
}
