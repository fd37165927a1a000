/*
 * Shows a brand tile with its image and name. On click it asks the hosting context to display that
 * brand; init casts the context to FeedItemDisplayer, so the context must implement it.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Brand;
import com.zalberen.ui.MainNavigationHandler;

public class BrandView extends FrameLayout implements View.OnClickListener {
	private Brand mBrandData;
	private ImageView brandImageView;
	private TextView brandNameTextView;
	private MainNavigationHandler.FeedItemDisplayer mDisplayer;

	public BrandView(Context context) {
		super(context);
		init();
	}

	public BrandView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mDisplayer = (MainNavigationHandler.FeedItemDisplayer) getContext();
		LayoutInflater.from(getContext()).inflate(R.layout.brand, this, true);
		brandImageView = (ImageView) findViewById(R.id.brandImageView);
		brandNameTextView = (TextView) findViewById(R.id.brandNameTextView);
		setOnClickListener(this);
	}

	public void bind(Brand brandData) {
		this.mBrandData = brandData;
		// When URLUtil does not accept the image value as a URL, including null or empty, the
		// launcher icon is shown instead of making a loader request.
		if(URLUtil.isValidUrl(mBrandData.image))
			YappImageLoader.getInstance().loadImage(mBrandData.image,
				brandImageView);
		else 
			brandImageView.setImageResource(R.drawable.ic_launcher);
		brandNameTextView.setText(mBrandData.brandName);

	}

	@Override
	public void onClick(View v) {
		// Forwards null if clicked before bind.
		mDisplayer.onDisplayFeedItem(mBrandData);
	}

}
