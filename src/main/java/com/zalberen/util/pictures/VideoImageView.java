/*
 * Extends ImageView to draw a semi-transparent play icon centred over the image, and opens the
 * video URL with an ACTION_VIEW intent on click. The icon bounds depend on the view's size, so
 * init tries to compute them and onDraw retries until the width is non-zero. setVideoURL
 * normalises the URL's scheme before it is stored for the click.
 */
package com.zalberen.util.pictures;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalberen.R;
import com.zalberen.util.ViewUtils;

import java.util.Locale;

public class VideoImageView extends ImageView implements View.OnClickListener {

	/**
	 * These sizes are in dp; init converts them to pixels with ViewUtils.toPixels.
	 */
	public static final int						THUMBNAIL_WIDTH		= 200;
	public static final int						THUMBNAIL_HEIGHT	= 140;

	/**
	 * Drawable alpha runs from 0 to 255, so 150 leaves the icon about 59% opaque.
	 */
	public static final int						PLAY_BUTTON_ALPHA	= 150;
	public static final int						PLAY_BUTTON_SIZE	= 48;

	private String								mThumbnailUrl;
	private String								mVideoUrl;
	private Drawable							mPlayDrawable;

	private int									mThumbWidth;
	private int									mThumbHeight;

	/**
	 * This stays false while the view has no width, for example during construction, so the next
	 * onDraw computes the bounds again.
	 */
	private boolean								hasComputedBounds;

	public VideoImageView(Context context) {
		super(context);
		init();
	}

	public VideoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		mPlayDrawable = getContext().getResources().getDrawable(R.drawable.video_play);
		mPlayDrawable.setAlpha(PLAY_BUTTON_ALPHA);
		setOnClickListener(this);

		mThumbWidth = ViewUtils.toPixels(THUMBNAIL_WIDTH, getContext());
		mThumbHeight = ViewUtils.toPixels(THUMBNAIL_HEIGHT, getContext());

		computePlayDrawableBounds();
	}

	private void computePlayDrawableBounds() {
		if (getWidth() == 0) {
			hasComputedBounds = false;
		} else {
			hasComputedBounds = true;
			// This centres the icon. With a width of 400 and an intrinsic icon width of 96, left
			// is (400 - 96) / 2 = 152.
			int left = (getWidth() - mPlayDrawable.getIntrinsicWidth()) / 2;
			int top = (getHeight() - mPlayDrawable.getIntrinsicHeight()) / 2;
			mPlayDrawable.setBounds(left, top, left
					+ mPlayDrawable.getIntrinsicWidth(), top
					+ mPlayDrawable.getIntrinsicHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!hasComputedBounds) {
			computePlayDrawableBounds();
		}
		mPlayDrawable.draw(canvas);
	}

	public void setVideoThumbnail(String url) {
		mThumbnailUrl = url;
	}

	public void setVideoURL(String url) {
		mVideoUrl = url;
		if (mVideoUrl != null) {
			int index = mVideoUrl.indexOf(':');
			if (index != -1) {
				// lower-case only the scheme part of the URL
				mVideoUrl = mVideoUrl.subSequence(0, mVideoUrl.indexOf(':'))
						.toString().toLowerCase(Locale.getDefault())
						+ mVideoUrl.substring(index);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A null URL makes the click do nothing. A failure to start an activity, such as no app
		// handling the URI, is printed and swallowed.
		if (mVideoUrl != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(mVideoUrl));
				getContext().startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
