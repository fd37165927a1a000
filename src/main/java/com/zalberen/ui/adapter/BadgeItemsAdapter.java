package com.zalberen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.zalberen.io.model.Badge;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.RewardService;
import com.zalberen.ui.view.BadgeView;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's badges, loaded when the adapter is made; the ones not earned yet show faded. The
 * context must be a FeedItemDisplayer, as BadgeView opens the tapped badge through it. A
 * RefreshAdapter, as a profile's tabs are: the service sends all badges at once, so a later page
 * is empty.
 */
public class BadgeItemsAdapter extends RefreshAdapter<Badge> {

    private final User mUser;

    public BadgeItemsAdapter(Context context, User user) {
        super(context);
        mUser = user;
        refreshTop();
    }

    @Override
    public void onWebServiceCall(int count, Number lastId,
            final Response.Listener<ZalberenResponse<List<Badge>>> listener, Response.ErrorListener errorListener) {
        // The first page comes with no last id (a load from the bottom) or -1 (a refresh).
        final boolean firstPage = lastId == null || lastId.intValue() == -1;
        RewardService.getBadgesForUser(mUser.userId, new Response.Listener<ZalberenResponse<List<Badge>>>() {
            @Override
            public void onResponse(ZalberenResponse<List<Badge>> resp) {
                if (!firstPage) {
                    resp.response.data = new ArrayList<Badge>();
                }
                listener.onResponse(resp);
            }
        }, errorListener);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BadgeView view = convertView instanceof BadgeView ? (BadgeView) convertView : new BadgeView(mContext);
        view.bind(getItem(position));
        view.setAlpha(getItem(position).earned ? 1f : 0.4f);
        return view;
    }
}
