/*
 * Shows a Brand as a feed card with its description, name and thumbnail, plus a follow button
 * whose state mirrors the brand's following flag.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.zalberen.R;
import com.zalberen.io.model.Brand;
import com.zalberen.io.model.FeedType;
import com.zalberen.ui.adapter.FollowListener;

public class BrandSliver extends Sliver {

	private ImageView followButton;
	private FollowListener mFollowListener;
	public BrandSliver(Context context) {
		super(context);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.card_selector_3d);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sliver_brand, this, true);
		initSliverCommonFields();
		mFollowListener = new FollowListener();
		followButton = (ImageView) findViewById(R.id.follow_button);
	}

    @Override
    protected void populateFields() {
    	if(mDataModel instanceof Brand) {
    		Brand dataModel = (Brand) mDataModel;
    		bodyTextView.setText(dataModel.description);
    		nameTextView.setText(dataModel.brandName);
    		titleNameView.setText(dataModel.brandName);
    		setThumbNailURL(dataModel.image);	
    		// The brand is stored as the button's tag, so the single FollowListener made in the
    		// constructor serves every bind.
    		followButton.setTag(dataModel);
    		followButton.setOnClickListener(mFollowListener);
    		FollowListener.updateFollowButton(followButton, dataModel.following);
    	}
    	else {
    		// A card bound to any other model drops the click listener, so the tag left over from
    		// an earlier brand cannot be acted on.
    		followButton.setOnClickListener(null);
    	}
    }
    
    @Override
    public FeedType getType() {
    	return FeedType.Brand;
    }

}
