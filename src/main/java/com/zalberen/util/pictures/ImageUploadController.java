/*
 * Manages one image-attachment slot in a container view. It binds the preview, progress, dismiss
 * and retry views, starts uploads through ImageService, and acts as the Volley listener for those
 * uploads. The YapImage's mImageId holds the upload state: IMAGE_UPLOAD_PROGRESS while a request
 * is pending, IMAGE_UPLOAD_ERROR after a failure, and the server id once onResponse accepts the
 * result. Clicks and both Volley callbacks change that state or the image and then call update()
 * to redraw the slot. With no image, update() hides the whole container.
 */
package com.zalberen.util.pictures;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.ImageService;
import com.zalberen.util.BitmapUtils;
import com.zalberen.util.ViewUtils;

public class ImageUploadController implements View.OnClickListener,
		Response.Listener<ZalberenResponse<ImageService.ImageUploadResponse>>,
		Response.ErrorListener {

	protected ImageView		mImageView;
	protected View			mImageContainer;

	protected YapImage		mYapImage;

	protected View			mProgress;
	protected View			mDismissView;
	protected View			mRetryView;

	/**
	 * The container must hold all four ids, since the dismiss and retry views are used without
	 * null checks. No update() runs here, so the views keep their layout state until the first
	 * state change.
	 */
	public ImageUploadController(View container, YapImage image) {

		this.mImageContainer = container;
		this.mYapImage = image;
		this.mImageView = (ImageView) container.findViewById(R.id.preview_image);
		this.mProgress = container.findViewById(R.id.progress_image);
		this.mDismissView = container.findViewById(R.id.dismiss_image);
		this.mRetryView = container.findViewById(R.id.retry_image);

		mDismissView.setOnClickListener(this);
		mRetryView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Retry marks the image as in progress before update() so the spinner shows; update()
		// hides the retry view for the in-progress state too.
		if (v == mRetryView) {
			mYapImage.mImageId = YapImage.IMAGE_UPLOAD_PROGRESS;
			v.setVisibility(View.GONE);
			update();
			ImageService.uploadPostImage(mYapImage.getImageUri(), this, this);
		} else {
			// Any click other than retry counts as dismiss. delete() runs before the field is
			// nulled because it reads mYapImage.
			delete(v.getContext());
			mYapImage = null;
			update();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {

		error.printStackTrace();

		// Volley leaves networkResponse null when no HTTP reply arrived, so only server replies
		// have a body to log.
		if (error.networkResponse != null) {
			Log.e("test", new String(error.networkResponse.data));
		}

		mYapImage.mImageId = YapImage.IMAGE_UPLOAD_ERROR;
		Toast.makeText(
				ZalberenApplication.getInstance(),
				"Error uploading image. Please check your internet connection.",
				Toast.LENGTH_LONG).show();
		update();
	}

	@Override
	public void onResponse(ZalberenResponse<ImageService.ImageUploadResponse> response) {

		// Success needs both code 0 and uploadSuccessful. Any other combination becomes the error
		// state, so update() offers retry.
		if (response.response.code == 0
				&& response.response.data.uploadSuccessful) {
			mYapImage.mImageId = response.response.data.imageId;
			mYapImage.mImageUrl = response.response.data.imageUrl;
		} else {
			mYapImage.mImageId = YapImage.IMAGE_UPLOAD_ERROR;
		}

		update();
	}

	/**
	 * Only recycles the thumbnail. Unlike delete(), it makes no server call and leaves the local
	 * file in place.
	 */
	public void clear() {
		release();
		mYapImage = null;
		update();
	}

	/**
	 * Runs release() while mYapImage is still set. After the container is nulled, update() does
	 * nothing.
	 */
	public void onDestroy() {

		release();

		mYapImage = null;
		mImageContainer = null;
		mDismissView = null;

		if (mImageView != null) {
			mImageView.setImageBitmap(null);
		}

		mImageView = null;
		mRetryView = null;
		mProgress = null;
	}

	public void release() {
		if (mYapImage != null && mYapImage.mThumbBitmap != null) {
			mYapImage.mThumbBitmap.recycle();
		}
	}

	/**
	 * A previous image is deleted first, whether that means its server copy or its pending upload,
	 * along with its local file.
	 */
	public void uploadYapImage(YapImage image) {
		if (mYapImage != null) {
			delete(ZalberenApplication.getInstance());
		}
		mYapImage = image;
		if (mYapImage != null) {
			mYapImage.mImageId = YapImage.IMAGE_UPLOAD_PROGRESS;
			ImageService.uploadPostImage(mYapImage.getImageUri(), this, this);
			update();
		}
	}

	public YapImage getYapImage() {
		return mYapImage;
	}

	/**
	 * The slot shows three looks: a spinner while uploading, retry at half alpha after an error,
	 * and a plain image once the id is positive.
	 */
	protected void update() {
		if (mImageContainer != null) {
			if (mYapImage != null) {
				mDismissView.setVisibility(View.VISIBLE);
				mDismissView.setOnClickListener(this);
				ViewUtils.setAlpha(mImageView, 1.0f);
				if (mYapImage.mImageId == YapImage.IMAGE_UPLOAD_PROGRESS) {
					mProgress.setVisibility(View.VISIBLE);
					mRetryView.setVisibility(View.GONE);
				} else if (mYapImage.mImageId == YapImage.IMAGE_UPLOAD_ERROR) {
					mProgress.setVisibility(View.GONE);
					mRetryView.setVisibility(View.VISIBLE);
					mRetryView.setOnClickListener(this);
					ViewUtils.setAlpha(mImageView, 0.5f);
				} else {
					mProgress.setVisibility(View.GONE);
					mRetryView.setVisibility(View.GONE);
				}
				mImageView.setImageBitmap(mYapImage.mThumbBitmap);
			} else {
				mDismissView.setVisibility(View.GONE);
				mDismissView.setOnClickListener(null);
				mRetryView.setOnClickListener(null);
				mRetryView.setVisibility(View.GONE);
				mProgress.setVisibility(View.GONE);
				mImageView.setImageResource(R.drawable.icon_big_photo);
				mImageContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A positive mImageId is a server id, so the copy is deleted remotely; for example, 42 gives
	 * ImageService.delete(42, ...). A value of 0 or -1 cancels any pending request by URI instead.
	 * The local file is removed in both cases.
	 */
	public void delete(Context context) {
		if (mYapImage != null) {
			release();
			if (mYapImage.mImageId > 0) {
				ImageService.delete(mYapImage.mImageId, null, null);
			} else {
				ImageService.cancel(mYapImage.getImageUri());
			}
			BitmapUtils.deleteFile(context, mYapImage.mImageUri);
		}
	}
}
