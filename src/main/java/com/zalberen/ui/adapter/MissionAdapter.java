package com.zalberen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.zalberen.io.model.Mission;
import com.zalberen.io.ws.PagingDataResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.MissionService;
import com.zalberen.ui.view.FeedItemView;

import java.util.List;

/**
 * Lists missions as feed slivers; a tap opens the mission. Made for a brand, it pages in the
 * brand's missions; made without one, it shows the list handed to setItems and pages nothing.
 */
public class MissionAdapter extends PagingDataRefreshAdapter<Mission> {

	/**
	 * -1 marks an adapter made without a brand.
	 */
	private long mBrandId = -1;

	public MissionAdapter(Context context) {
		super(context);
		// Without a brand there is nothing to page; the items come only from setItems.
		setNeedsToLoadPages(false);
	}

	public MissionAdapter(Context context, long brandId) {
		super(context);
		mBrandId = brandId;
	}

	public void setItems(List<Mission> missions) {
		mItems.clear();
		// A null list leaves the adapter empty.
		if (missions != null) mItems.addAll(missions);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Mission mission = getItem(position);
		if (convertView == null) convertView = FeedViewBuilder.build(mission, mContext, true);
		else ((FeedItemView) convertView).bind(mission);
		return convertView;
	}

	@Override
	public void onWebServiceCall(JsonObject data, Response.Listener<ZalberenResponse<PagingDataResponse<Mission>>> listener,
			Response.ErrorListener errorListener) {
		// With no brand no request is made, and neither listener is ever called.
		if (mBrandId != -1) {
			MissionService.getForBrand(mBrandId, data, listener, errorListener);
		}
	}
}
