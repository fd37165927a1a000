package com.zalberen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.zalberen.io.model.Badge;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.BaseResponse;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.RewardService;
import com.zalberen.ui.view.BadgeView;

import java.util.List;

/**
 * A user's badges, loaded in one list when the adapter is made; the ones not earned yet show
 * faded. It is a RefreshAdapter because the profile screens unregister and refresh their
 * adapters as such. The context must be a FeedItemDisplayer, as BadgeView opens the tapped badge
 * through it.
 */
public class BadgeItemsAdapter extends RefreshAdapter<Badge> {

	private final long mUserId;

	public BadgeItemsAdapter(Context context, User user) {
		super(context);
		mUserId = user.userId;
		// Starts the only load as soon as the adapter exists, so the badges fill in without a
		// scroll.
		onBottomLoad();
	}

	@Override
	public void onWebServiceCall(int count, Number lastId,
			Response.Listener<ZalberenResponse<List<Badge>>> listener, Response.ErrorListener errorListener) {
		// The service answers every badge at once: only the first page is asked for, and a
		// later page answers no data, which ends the paging.
		if (lastId == null || lastId.intValue() == -1) {
			RewardService.getBadgesForUser(mUserId, listener, errorListener);
		} else {
			// A later page gets a response with no data, answered at once, before this method
			// returns.
			ZalberenResponse<List<Badge>> none = new ZalberenResponse<List<Badge>>();
			none.response = new BaseResponse<List<Badge>>();
			listener.onResponse(none);
		}
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BadgeView view = convertView instanceof BadgeView ? (BadgeView) convertView : new BadgeView(mContext);
		view.bind(getItem(position));
		// Set on every bind, because a reused view keeps the alpha of its last badge; unearned
		// badges show at 40%.
		view.setAlpha(getItem(position).earned ? 1f : 0.4f);
		return view;
	}
}
