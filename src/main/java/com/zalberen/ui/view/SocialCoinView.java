/*
 * Compound view showing a coin image with a count label, inflated from its own layout into itself
 * by either constructor.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.YappImageLoader;

public class SocialCoinView extends LinearLayout {
	protected TextView coinCountTextView;

	protected ImageView coinView;

	public SocialCoinView(Context context) {
		super(context);
		init(context);
	}

	public SocialCoinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Attaching to this view makes the inflated children its own, so findViewById below finds
		// them.
		inflater.inflate(R.layout.view_social_coin, this, true);

		coinCountTextView = (TextView) findViewById(R.id.cointCountView);
		coinView = (ImageView) findViewById(R.id.coinImageView);
	}

	public void setBodyText(String bodyText) {
		coinCountTextView.setText(bodyText);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// Passes selection to the coin image so its drawable can show the selected state.
		coinView.setSelected(selected);
	}

	public void setLinked(boolean linked) {
		// GONE also drops the label's space, so an unlinked coin shows only the image.
		coinCountTextView.setVisibility(linked?View.VISIBLE:View.GONE);
	}

	public void setThumbNailURL(String url) {
		YappImageLoader.getInstance().loadImage(url, coinView);
	}

	public ImageView getCoinView() {
		return coinView;
	}

	public void release() {
		// Clears the loaded bitmap so a released view keeps no image.
		if (coinView != null)
			coinView.setImageBitmap(null);
	}

}
