/*
 * Shows a badge's image in a clickable tile and, on click, asks the hosting context to display
 * that badge. The context must implement FeedItemDisplayer, since init casts it. bind stores the
 * badge and starts loading its URL.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Badge;
import com.zalberen.ui.MainNavigationHandler;

public class BadgeView extends FrameLayout implements View.OnClickListener {
	private ImageView badgeImageView;
	private Badge mBadgeData;
	private MainNavigationHandler.FeedItemDisplayer mDisplayer;
	
	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public BadgeView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		mDisplayer = (MainNavigationHandler.FeedItemDisplayer) getContext();
		LayoutInflater.from(getContext()).inflate(R.layout.badge, this, true);
		badgeImageView = (ImageView) findViewById(R.id.badgeImageView);
		setOnClickListener(this);
	}

	public void bind(Badge badgeData) {
		
		mBadgeData = badgeData;
		// icon_badge is passed for both of the loader's fallback images.
		YappImageLoader.getInstance().loadImage(Badge.getBadgeUrl(mBadgeData, getContext()), badgeImageView, R.drawable.icon_badge, R.drawable.icon_badge);

	}

	@Override
	public void onClick(View v) {
		// Forwards null if clicked before any bind.
		mDisplayer.onDisplayFeedItem(mBadgeData);		
	}


}
