/*
 * Builds a sliver card for a community leader, filling the shared sliver layout with the leader's
 * text, @handle with an expert checkmark, thumbnail and a follow button bound to the leader's
 * following state.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.zalberen.R;
import com.zalberen.io.model.CommunityLeader;
import com.zalberen.io.model.FeedType;
import com.zalberen.ui.adapter.FollowListener;
import com.zalberen.util.ViewUtils;

public class CommunityLeaderSliver extends Sliver {
	private ImageView followButton;
	private FollowListener mFollowListener;

	public CommunityLeaderSliver(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.card_selector_3d);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sliver_brand, this, true);
		// Runs after the layout is inflated and before titleNameView is used below.
		initSliverCommonFields();
		titleNameView.setText(getResources().getString(
				R.string.sliver_text_community_leader));
		// populateFields puts the leader model on the follow button's tag each time the card
		// binds.
		mFollowListener = new FollowListener();
		followButton = (ImageView) this.findViewById(R.id.follow_button);
	}

	@Override
	protected void populateFields() {
		// Any other model type leaves the fields as they were.
		if (mDataModel instanceof CommunityLeader) {
			CommunityLeader dataModel = (CommunityLeader) mDataModel;
			bodyTextView.setText(dataModel.text);
			// Puts the expert checkmark to the right of the handle, 4dp away.
			nameTextView.setText("@" + dataModel.userName);
			nameTextView.setCompoundDrawablePadding(ViewUtils.toPixels(4f,
					getContext()));
			nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.icon_expert_checkmark, 0);
			setThumbNailURL(dataModel.image);
			followButton.setTag(dataModel);
			followButton.setOnClickListener(mFollowListener);
			// Sets the button's look from the leader's current following flag.
			FollowListener.updateFollowButton(followButton, dataModel.following);
		}
	}

	@Override
	public FeedType getType() {
		return FeedType.CommunityLeader;
	}

}
