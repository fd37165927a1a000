/*
 * Shows one image full screen in a pinch-zoom view, with an action bar whose Up button labelled
 * "done" goes back. The image URL arrives as an extra, and the image is requested only when
 * URLUtil accepts it. The activity is the Picasso Target for that request, so onBitmapLoaded puts
 * the finished bitmap into the view. A failed load leaves the white background showing.
 */
package com.zalberen.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.ui.view.PinchZoomImageView;

public class FullScreenImageActivity extends ActionBarActivity implements
		Target {

	/**
	 * The extra key that startActivity writes and onCreate reads.
	 */
	public static final String IMG_URL = "imag_url";

	private PinchZoomImageView imageView;

	public static void startActivity(String imageUrl, Context ctx) {
		Intent intent = new Intent(ctx, FullScreenImageActivity.class);
		intent.putExtra(IMG_URL, imageUrl);
		ctx.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageView = new PinchZoomImageView(this);
		imageView.setBackgroundColor(getResources().getColor(R.color.zalberen_white));
		setContentView(imageView);
		// Only non-null because setContentView has already attached the view; it is then stretched
		// to fill the screen.
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		imageView.setLayoutParams(params);
		String url = getIntent().getStringExtra(IMG_URL);
		// An invalid or null URL skips loading, and the screen stays blank white.
		if (URLUtil.isValidUrl(url)) {
			YappImageLoader.getInstance().loadImage(url, this);
		}
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.done);
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			consumed =  super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}
	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
	}
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		// The drawable is built with this activity's resources so the bitmap is scaled for the
		// screen's density; invalidate forces a redraw.
		imageView.setImageDrawable(drawable);
		imageView.invalidate();
	}
	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}
}
