/*
 * Lays out three side-by-side image slots on the post-creation screen; the view's context must be
 * a YapCreationActivity. The activity's image adapter fills the slots and refills them whenever it
 * reports a change, and tapping an empty slot opens the photo picker. With a text style or a video
 * attached, and for a re-yap, only the centre slot is shown. setEvenImages sizes the slots equally
 * with square previews, and detaching unregisters the adapter observer.
 */
package com.zalberen.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.PostFile;
import com.zalberen.ui.activities.YapCreationActivity;

import java.util.List;

public class CreationImageContainerView extends LinearLayout implements
		View.OnClickListener {
	private YapCreationActivity mActivity;
	/**
	 * Reloads every slot whenever the activity's adapter reports that its data changed.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			loadAdapter();
		};
	};

	public CreationImageContainerView(final Context context) {
		super(context);
		init();
	}

	public CreationImageContainerView(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("NewApi")
	public CreationImageContainerView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		mActivity = (YapCreationActivity) getContext();
		mActivity.getImageAdapter().registerDataSetObserver(mObserver);

		LayoutInflater inflater = LayoutInflater.from(mActivity);
		// Always three slots, and loadAdapter and the detach code index children 0..2 directly.
		for (int i = 0; i < 3; i++) {
			inflater.inflate(R.layout.yap_create_image_item, this, true);
		}
		// A re-yap shows only the first file of the original post in the centre slot, with no
		// click handling.
		if (mActivity.getState().reYapPost == null) {
			loadAdapter();
		} else {
			getChildAt(0).setVisibility(View.INVISIBLE);
			getChildAt(0).setOnClickListener(null);

			View centerView = getChildAt(1);
			List<PostFile> reYapFiles = mActivity.getState().reYapPost.postFiles;
			if (reYapFiles!=null && reYapFiles.size()>0){
				ImageView centerImageView = (ImageView) centerView
				.findViewById(R.id.preview_image);
				YappImageLoader.getInstance().loadImage(
						reYapFiles.get(0).image, centerImageView);
			}

			centerView.setOnClickListener(null);

			getChildAt(2).setVisibility(View.INVISIBLE);
			getChildAt(2).setOnClickListener(null);
		}
	}

	/**
	 * Each slot is passed to getView as convertView and the returned view is not used, so the
	 * adapter must bind into the view it is given.
	 */
	public void loadAdapter() {
		BaseAdapter imageAdapter = mActivity.getImageAdapter();
		YapCreationActivity.YapCreationState state = mActivity.getState();
		// A textStyleId of -1 means no text style is chosen.
		if (state.textStyleId == -1 && !state.hasVideoAttached()) {
			for (int i = 0; i < 3; i++) {
				View convertView = getChildAt(i);
				convertView.setVisibility(View.VISIBLE);
				imageAdapter.getView(i, convertView, this);
				// Example: with one picked image, slot 0 shows it and ignores clicks, while slots
				// 1 and 2 call pickPhotos when tapped.
				if (i < imageAdapter.getCount()) {
					convertView.setOnClickListener(null);
				} else {
					convertView.setOnClickListener(this);
				}
			}
		} else {
			// Side slots go INVISIBLE rather than GONE, so they still take space and the centre
			// slot stays centred.
			getChildAt(0).setVisibility(View.INVISIBLE);
			getChildAt(0).setOnClickListener(null);

			View centerView = getChildAt(1);
			imageAdapter.getView(0, centerView, this);
			centerView.setOnClickListener(null);

			getChildAt(2).setVisibility(View.INVISIBLE);
			getChildAt(2).setOnClickListener(null);
		}
	}

	/**
	 * The weight sum equals the child count and each slot gets width 0 and weight 1, so each of
	 * the three takes a third of the width. For example, pixels 100 makes every preview 100x100.
	 */
	public void setEvenImages(int pixels) {
		setWeightSum(getChildCount());
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			params.width = 0;
			params.weight = 1;
			child.setLayoutParams(params);

			View preview = child.findViewById(R.id.preview_image);
			RelativeLayout.LayoutParams previewParams = (RelativeLayout.LayoutParams) preview
					.getLayoutParams();
			previewParams.width = pixels;
			previewParams.height = pixels;
			preview.setLayoutParams(previewParams);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// init registers the observer for a re-yap post too, so it is unregistered either way.
		if (mActivity.getState().reYapPost == null) {
			mActivity.getImageAdapter().unregisterDataSetObserver(mObserver);
		} else {
			mActivity.getImageAdapter().unregisterDataSetObserver(mObserver);
			// Re-yap previews were loaded straight into the image views, so their bitmaps are
			// dropped here.
			for (int i = 0; i < 3; i++) {
				((ImageView) getChildAt(i).findViewById(R.id.preview_image))
						.setImageBitmap(null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only slots past the adapter's count have this listener, so only empty slots reach it.
		mActivity.pickPhotos();
	}
}
