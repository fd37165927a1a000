package com.zalberen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.Response;
import com.zalberen.io.model.Badge;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.BaseErrorHandler;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.RewardService;
import com.zalberen.ui.view.BadgeView;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's badges, loaded when the adapter is made; the ones not earned yet show faded. The
 * context must be a FeedItemDisplayer, as BadgeView opens the tapped badge through it.
 */
public class BadgeItemsAdapter extends BaseAdapter implements Response.Listener<ZalberenResponse<List<Badge>>> {

    private final Context mContext;
    private List<Badge> mBadges = new ArrayList<Badge>();

    public BadgeItemsAdapter(Context context, User user) {
        mContext = context;
        RewardService.getBadgesForUser(user.userId, this, new BaseErrorHandler(context));
    }

    @Override
    public void onResponse(ZalberenResponse<List<Badge>> resp) {
        mBadges = resp.response.data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBadges.size();
    }

    @Override
    public Badge getItem(int position) {
        return mBadges.get(position);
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
