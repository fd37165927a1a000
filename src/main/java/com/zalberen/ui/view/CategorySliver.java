/*
 * A vertical sliver card that shows a Category: its name in the bold font, its description, its
 * thumbnail and a follow button. The constructor inflates the layout and sets up the common
 * fields. populateFields then fills them from mDataModel only when it is a Category and leaves
 * them unchanged otherwise. Follow taps go to the single FollowListener, with the category stored
 * on the button's tag.
 */
package com.zalberen.ui.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalberen.R;
import com.zalberen.io.model.Category;
import com.zalberen.io.model.FeedType;
import com.zalberen.ui.adapter.FollowListener;
import com.zalberen.util.FontManager;

public class CategorySliver extends Sliver {
    private FollowListener mFollowListener;
    private ImageView followButton;
    
    public CategorySliver(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.card_selector_3d);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the same layout as the brand sliver.
        inflater.inflate(R.layout.sliver_brand, this, true);
        initSliverCommonFields();
        mFollowListener = new FollowListener();
        // The context must be an Activity; the font manager is given its Application.
        Application app = ((Activity) context).getApplication();
        titleNameView.setTypeface(FontManager.getInstance(app).getZalberenBoldFont());
        followButton = (ImageView) findViewById(R.id.follow_button);
    }

    @Override
    protected void populateFields() {
    	if(mDataModel instanceof Category){
            Category dataModel = (Category) mDataModel;
            bodyTextView.setText(dataModel.description);
            // The secondary name line is hidden because the category name goes in the title.
            nameTextView.setVisibility(View.GONE);
            titleNameView.setText(dataModel.name);
            setThumbNailURL(dataModel.thumbnail);
            // The tag ties the button to this category for the shared listener.
            followButton.setTag(dataModel);
            followButton.setOnClickListener(mFollowListener);
            // Sets the button's look from the category's current following flag.
            FollowListener.updateFollowButton(followButton, dataModel.following);
        }

    }

    @Override
    public FeedType getType() {
        return FeedType.Category;
    }

}
