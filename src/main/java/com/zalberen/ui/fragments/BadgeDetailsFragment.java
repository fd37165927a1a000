/*
 * Shows one badge: the Badge passed through newInstance fills the text and icon as soon as the
 * view exists, while onCreate asks RewardService for the same badge by id and onResponse swaps in
 * the returned badge and reloads the image from Badge.getBadgeFullUrl. The fragment is itself the
 * success and error listener for that request. onDestroyView clears mRootView, which is the flag
 * onResponse checks before touching views, and cancels any image load bound to the old ImageView.
 */
package com.zalberen.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Badge;
import com.zalberen.io.ws.ZalberenError;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.RewardService;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.util.ViewUtils;

import java.io.Serializable;

/**
 * The badge arrives only as a Serializable argument under KEY_BADGE, so it is kept in the
 * arguments Bundle across fragment recreation.
 */
public class BadgeDetailsFragment extends Fragment implements
        Response.Listener<ZalberenResponse<Badge>>, Response.ErrorListener {
    private static final String KEY_BADGE = "key_badge";
    private ImageView rewardImageView;
    private TextView rewardDetailsView;
    private Badge mBadge;
    private View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request is sent only when a badge was supplied, since its id is the lookup key.
        Serializable badgeData = getArguments().getSerializable(KEY_BADGE);
        if (badgeData != null) {
            mBadge = (Badge) badgeData;
            RewardService.getBadge(mBadge.id, this, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_reward_detail, null);
        rewardImageView = (ImageView) mRootView
                .findViewById(R.id.rewardImageView);
        rewardDetailsView = (TextView) mRootView
                .findViewById(R.id.rewardTextView);
        rewardDetailsView.setText(mBadge.details);

        // The placeholder and the error image are both the generic badge icon, so a slow or
        // failing URL still shows an icon.
        YappImageLoader.getInstance().loadImage(mBadge.image, rewardImageView,
                R.drawable.icon_badge, R.drawable.icon_badge);

        return mRootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        Context ctx = getActivity();
        // Runs on every resume, so once onResponse has replaced mBadge, a later resume shows the
        // fetched name rather than the one passed in.
        if (ctx instanceof CustomTitleActionBarListener) {

            CustomTitleActionBarListener customTitleActionBarListener = (CustomTitleActionBarListener) ctx;
            customTitleActionBarListener.setCustomTitle(mBadge.name);

        } else {
            ((ActionBarActivity) getActivity()).getSupportActionBar()
                    .setTitle(mBadge.name);

        }
    }

    /**
     * Use this instead of the constructor; the badge goes into the arguments Bundle that onCreate
     * reads back.
     */
    public static BadgeDetailsFragment newInstance(Badge badge) {
        BadgeDetailsFragment frag = new BadgeDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_BADGE, badge);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        // A dialog is shown only for ZalberenError and only while attached; other errors are just
        // logged.
        if (getActivity() != null && error instanceof ZalberenError) {
            ViewUtils.showDialog(getActivity(), error.getMessage());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootView = null;
        // The pending load is cancelled while the ImageView reference still exists, and the bitmap
        // is dropped before the fields are nulled.
        YappImageLoader.getInstance().cancelRequest(rewardImageView);
        rewardImageView.setImageBitmap(null);
        rewardDetailsView = null;
        rewardImageView = null;

    }

    @Override
    public void onResponse(ZalberenResponse<Badge> resp) {
        // A response arriving while the fragment has no view (after onDestroyView, e.g. replaced on
        // the back stack, or after detach) is dropped, since the views are null then.
        if (mRootView != null) {
            // The passed badge is replaced as a whole by the response data rather than merged with
            // it.
            mBadge = resp.response.data;
            YappImageLoader.getInstance().loadImage(
                    Badge.getBadgeFullUrl(mBadge, getActivity()),
                    rewardImageView, R.drawable.icon_badge,
                    R.drawable.icon_badge);
            rewardDetailsView.setText(mBadge.details);
        }
    }
}
