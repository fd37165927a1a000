/*
 * Lets the user take a picture or pick one, apply a filter to it, and return the filtered image's
 * Uri to the caller. When the launching Intent carries a Uri under MediaStore.EXTRA_OUTPUT, the
 * filter screen opens directly. Otherwise the camera fragment opens first, and onPictureTaken
 * replaces it with the filter screen on the back stack. The Next button is shown only while the
 * filter screen is present, and it forwards to that fragment, which calls onFilterApplied when
 * done. onFilterApplied puts the result under the same extra key and finishes.
 */
package com.zalberen.ui.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalberen.R;
import com.zalberen.ui.fragments.CameraFragment;
import com.zalberen.ui.fragments.ImageFilterFragment;
import com.zalberen.util.ViewUtils;

public class CameraActivity extends ActionBarActivity implements
		CameraFragment.CameraListener, ImageFilterFragment.FilterApplyListener,
		View.OnClickListener {

	private TextView backButton;
	private TextView nextButton;
	private ImageView centerButton;

	/**
	 * Non-null means filtering starts straight away; null means the camera is shown first.
	 */
	private Uri mUriToFilter;

	/**
	 * Set only on the paths that add an ImageFilterFragment; onClick's Next branch relies on this
	 * being non-null whenever the Next button is visible.
	 */
	private ImageFilterFragment mImageFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUriToFilter = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		setupActionBar();
		setupNavigation();
	}

	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		// The custom action bar layout supplies the back, next and center views that
		// setupNavigation looks up, so it must be set first.
		actionBar.setCustomView(R.layout.actionbar_comment);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.camera_color_background)));
	}

	private void setupNavigation() {
		backButton = (TextView) findViewById(R.id.button_back);
		backButton.setOnClickListener(this);
		nextButton = (TextView) findViewById(R.id.button_next);
		nextButton.setOnClickListener(this);
		centerButton = (ImageView) findViewById(R.id.button_center);
		// Hidden here; the camera fragment gets this view through getSwapCameraView and decides
		// whether to show it.
		centerButton.setVisibility(View.GONE);
		centerButton.setOnClickListener(this);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (mUriToFilter == null) {
			ft.add(ViewUtils.getContentViewCompat(),
					CameraFragment.newInstance(),
					CameraFragment.class.getSimpleName());
			nextButton.setVisibility(View.GONE);
		} else {
			mImageFragment = ImageFilterFragment.newInstance(false,
					mUriToFilter);
			ft.add(ViewUtils.getContentViewCompat(), mImageFragment,
					ImageFilterFragment.class.getSimpleName());
			nextButton.setVisibility(View.VISIBLE);
		}
		// Neither branch adds to the back stack, so Back on the first screen leaves the activity.
		ft.commit();
	}

	@Override
	public void onPictureTaken(boolean fromCamera, Uri pictureUri) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		mImageFragment = ImageFilterFragment
				.newInstance(fromCamera, pictureUri);
		ft.replace(ViewUtils.getContentViewCompat(), mImageFragment,
				ImageFilterFragment.class.getSimpleName());
		// Put on the back stack so that Back pops the filter screen and brings the camera fragment
		// back.
		ft.addToBackStack(null);
		nextButton.setVisibility(View.VISIBLE);
		ft.commit();
	}

	@Override
	public void onVideoTaken(boolean fromCamera, Uri uri) {
	}

	@Override
	public void onBackPressed() {
		// A back stack entry exists only after onPictureTaken, so popping it goes back to the
		// camera, where Next has no fragment to forward to.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			nextButton.setVisibility(View.GONE);
		}
		super.onBackPressed();
	}

	@Override
	public void onCameraError(String error) {
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}

	@Override
	public ImageView getSwapCameraView() {
		return centerButton;
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			onBackPressed();
		} else if (v == centerButton) {
			// Looked up by the same tag setupNavigation used; it is null when the activity started
			// on the filter screen.
			CameraFragment cameraFragment = (CameraFragment) getSupportFragmentManager()
					.findFragmentByTag(CameraFragment.class.getSimpleName());
			if (cameraFragment != null) {
				cameraFragment.swapCamera();
			}
		} else {
			// Reached by the Next button, the only remaining listener; it tells the filter
			// fragment to finish, which ends in onFilterApplied.
			mImageFragment.onHandleNextEvent();
		}
	}

	@Override
	public void onFilterApplied(Uri filteredUri) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(MediaStore.EXTRA_OUTPUT, filteredUri);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
