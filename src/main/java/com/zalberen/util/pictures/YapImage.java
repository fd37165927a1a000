/*
 * Serializable holder for one attachment, which may be an image, a video or styled text, together
 * with its upload state. mImageId doubles as that state: 0 means uploading, -1 means error, and a
 * positive value is the server id. The thumbnail is transient, so it is null after
 * deserialization.
 */
package com.zalberen.util.pictures;

import android.graphics.Bitmap;
import android.net.Uri;

import com.zalberen.ZalberenApplication;
import com.zalberen.io.ws.services.ImageService;
import com.zalberen.util.BitmapUtils;

import java.io.Serializable;

public class YapImage implements Serializable {

	private static final long		serialVersionUID		= 4170189654124303637L;

	public static final int			IMAGE_UPLOAD_PROGRESS	= 0;
	public static final int			IMAGE_UPLOAD_ERROR		= -1;

	/**
	 * The default of 0 equals IMAGE_UPLOAD_PROGRESS, so a new instance reports isUploading() until
	 * its state changes.
	 */
	public long						mImageId				= 0;
	public int						textStyleId				= -1;

	public long						videoId					= -1;

	public String					mImageUri;
	public transient Bitmap			mThumbBitmap;

	public String					mImageUrl;

	public String					videoUrl;

	public YapImage(String uri, Bitmap bitmap) {
		this.mImageUri = uri;
		this.mThumbBitmap = bitmap;
	}

	public YapImage(String uri) {
		this(uri, null);
	}

	public Uri getImageUri() {
		return Uri.parse(mImageUri);
	}

	public boolean isUploading() {
		return mImageId == IMAGE_UPLOAD_PROGRESS;
	}

	public boolean hasUploadError() {
		return mImageId == IMAGE_UPLOAD_ERROR;
	}

	public boolean isVideo() {
		return videoId != -1;
	}

	public boolean isStyledText() {
		return textStyleId != -1;
	}

	/**
	 * For a video, this cancels the video upload. For an image, it deletes the server copy when
	 * the id is positive, cancels the upload when the id is 0, and then removes the local file.
	 * Afterwards the state is error and isVideo() is false, so a second call makes no server
	 * request.
	 */
	public void release() {

		if (mThumbBitmap != null) {
			mThumbBitmap.recycle();
		}

		if (isVideo()) {
			ImageService.cancelVideo(getImageUri());
		} else {
			if (mImageId > 0) {
				ImageService.delete(mImageId, null, null);
			} else if (mImageId == IMAGE_UPLOAD_PROGRESS) {
				ImageService.cancel(getImageUri());
			}

			BitmapUtils.deleteFile(ZalberenApplication.getInstance(), mImageUri);
		}

		mImageId = IMAGE_UPLOAD_ERROR;
		videoId = -1;
	}
}
