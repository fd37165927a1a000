/*
 * Sends image uploads, image and video deletions and a video-settings lookup to the web service
 * through the shared Volley request queue, and defines the Gson-mapped types those replies are
 * decoded into. Uploads go through ImageUploadRequest, which keeps the image Uri. The cancel
 * methods later use that Uri to find queued uploads and delete the matching local files. The other
 * calls build token-bearing JSON bodies the same way the other service classes do. A small
 * stream-copy helper reads an InputStream fully into a byte array.
 */
package com.zalberen.io.ws.services;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.VideoUploadService;
import com.zalberen.io.ws.ImageUploadRequest;
import com.zalberen.io.ws.ZalberenRequest;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.util.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;

public class ImageService {

	/**
	 * Chunk size for copyLarge; a 2500-byte stream is read in chunks of at most 1024 bytes, for
	 * example 1024, 1024 and 452.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	/**
	 * InputStream.read returns -1 at end of stream, which ends the copy loop.
	 */
	private static final int EOF = -1;

	/**
	 * Uploads send the ordinal rather than the name, so None is 0, Avatar is 1 and Post is 2;
	 * reordering the constants or inserting new ones changes the numbers the server receives.
	 */
	public static enum ImageType {
		None, Avatar, Post
	}

	public static final String PATH = "/ImageService.asmx";

	public static class ImageUpload {
		/**
		 * Pairs an image id with an ImageType ordinal under the JSON names ImageId and Type.
		 */
		@SerializedName("ImageId")
		public long imageId;

		@SerializedName("Type")
		public int imageType;

		public ImageUpload() {

		}

		public ImageUpload(long imageId, int imageType) {
			this.imageId = imageId;
			this.imageType = imageType;
		}
	}

	public static class VideoSettings implements Serializable {
		private static final long serialVersionUID = -708200079508971916L;
		@SerializedName("AllowVideo")
		public int allowVideo;

		@SerializedName("MaxVideoSize")
		public int videoMaxSize;

		@SerializedName("MaxVideoLength")
		public int videoMaxLength;
	}

	// Image Upload Response Type
	public static class ImageUploadResponse {
		@SerializedName("Success")
		public boolean uploadSuccessful;

		@SerializedName("ImageId")
		public long imageId;

		@SerializedName("ImageUrl")
		public String imageUrl;

		@Override
		public String toString() {
			return "ImageUploadResponse [uploadSuccessful=" + uploadSuccessful
					+ ", imageId=" + imageId + ", imageUrl=" + imageUrl + "]";
		}
	}

	public static class VideoUploadResponse implements Serializable {
		private static final long serialVersionUID = 6270241135962773367L;
		@SerializedName("Success")
		public boolean uploadSuccessful;

		@SerializedName("VideoId")
		public long videoId;
		
		@SerializedName("VideoUrl")
		public String videoURL;

		/**
		 * The thumbnail's id and url are stored in imageId and imageUrl, so video replies use the
		 * same field names as image upload replies.
		 */
		@SerializedName("ThumbId")
		public long imageId;

		@SerializedName("ThumbUrl")
		public String imageUrl;
	}

	public static void add(Uri imageUri, int imageType,
			Listener<ZalberenResponse<ImageUploadResponse>> listener,
			ErrorListener errorListener) {

		// The Uri passed here is the key that cancel later compares against.
		ImageUploadRequest request = new ImageUploadRequest(imageUri, imageType,
				listener, errorListener);
		ZalberenWebService.getRequestQueue().add(request);
	}
	
	public static void getVideoSettings(Listener<ZalberenResponse<VideoSettings>> listener,
			ErrorListener errorListener) {
		// This request goes to PostService.asmx rather than to this class's PATH.
		String url =  ZalberenWebService.BASE_URL_V2 + "/PostService.asmx" + "/GetVideoSettings";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();

		Type mType = new TypeToken<ZalberenResponse<VideoSettings>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<VideoSettings>> jsonRequest = new ZalberenRequest<ZalberenResponse<VideoSettings>>(
				url, jsonObj, mType, listener, errorListener);
		jsonRequest.setCacheExpirationTime(10 * 60 * 1000); // 10 Minutes
		ZalberenWebService.getRequestQueue().add(jsonRequest);
	
	}

	public static void uploadPostImage(Uri imageUri,
			Listener<ZalberenResponse<ImageUploadResponse>> listener,
			ErrorListener errorListener) {
		// Sends Post's ordinal, 2; uploadAvatar sends Avatar's, 1.
		add(imageUri, ImageType.Post.ordinal(), listener, errorListener);
	}

	public static void uploadAvatar(Uri imageUri,
			Listener<ZalberenResponse<ImageUploadResponse>> listener,
			ErrorListener errorListener) {
		add(imageUri, ImageType.Avatar.ordinal(), listener, errorListener);
	}

	public static void delete(long imageId,
			Listener<ZalberenResponse<String>> listener,
			ErrorListener errorListener) {

		String url = ZalberenWebService.BASE_URL_V2 + PATH + "/" + "Delete";
		JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
		jsonObj.addProperty("imageId", imageId);

		Type mType = new TypeToken<ZalberenResponse<String>>() {
		}.getType();
		ZalberenRequest<ZalberenResponse<String>> req = new ZalberenRequest<ZalberenResponse<String>>(
				url, jsonObj, mType, listener, errorListener);
		ZalberenWebService.getRequestQueue().add(req);
	}

	public static void deleteVideo(long videoId,
			Listener<ZalberenResponse<String>> listener,
			ErrorListener errorListener) {

		// For an id of zero or below nothing is queued and neither listener is ever called, so a
		// caller waiting on a reply gets none.
		if (videoId > 0) {
			String url = ZalberenWebService.BASE_URL_V2 + "/VideoService.asmx" + "/" + "Delete";
			JsonObject jsonObj = ZalberenWebService.newTokenJsonObject();
			jsonObj.addProperty("videoId", videoId);

			Type mType = new TypeToken<ZalberenResponse<String>>() {
			}.getType();
			ZalberenRequest<ZalberenResponse<String>> req = new ZalberenRequest<ZalberenResponse<String>>(
					url, jsonObj, mType, listener, errorListener);
			ZalberenWebService.getRequestQueue().add(req);
		}

	}

	public static void cancel(final Uri imageUri) {
		// cancelAll runs the filter over each queued request and cancels those for which it
		// returns true.
		ZalberenWebService.getRequestQueue().cancelAll(
				new RequestQueue.RequestFilter() {
					@Override
					public boolean apply(Request<?> request) {

						boolean uploadCancelled = false;
						if (request instanceof ImageUploadRequest) {
							ImageUploadRequest imageRequest = (ImageUploadRequest) request;
							Uri uriBeingDeleted = imageRequest.getImageUri();
							// Only uploads whose Uri equals the given one are cancelled, and the
							// local file at that Uri is deleted as part of the match.
							if (uriBeingDeleted.equals(imageUri)) {
								uploadCancelled = true;
								// Delete the File as Well!
								BitmapUtils.deleteFile(
										ZalberenApplication.getInstance()
												.getApplicationContext(),
										imageUri);
							}
						}
						return uploadCancelled;
					}
				});
	}

	public static void cancelVideo(final Uri videoUri) {
		// Video uploads are stopped through VideoUploadService, not through the request queue.
		VideoUploadService.cancelVideoUpload();
	}

	public static void cancelAll() {
		// Unlike cancel, this cancels every queued ImageUploadRequest and deletes each one's local
		// file; other requests stay queued.
		ZalberenWebService.getRequestQueue().cancelAll(
				new RequestQueue.RequestFilter() {
					@Override
					public boolean apply(Request<?> request) {

						if (request instanceof ImageUploadRequest) {
							ImageUploadRequest imageRequest = (ImageUploadRequest) request;
							Uri uriBeingDeleted = imageRequest.getImageUri();
							// Delete the File as Well!
							BitmapUtils.deleteFile(ZalberenApplication
									.getInstance().getApplicationContext(),
									uriBeingDeleted);
							return true;
						}
						return false;
					}
				});
	}

	public static byte[] toByteArray(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output);
		// Both streams are closed after a full copy; closing a ByteArrayOutputStream has no
		// effect, so toByteArray still returns the data.
		input.close();
		output.close();
		return output.toByteArray();
	}

	public static int copy(InputStream input, OutputStream output)
			throws IOException {
		long count = copyLarge(input, output);
		// All bytes have already been written; only the returned count is replaced by -1 once it
		// no longer fits in an int, for example for a 3 GB stream.
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
	}

	public static long copyLarge(InputStream input, OutputStream output)
			throws IOException {
		return copyLarge(input, output, new byte[DEFAULT_BUFFER_SIZE]);
	}

	public static long copyLarge(InputStream input, OutputStream output,
			byte[] buffer) throws IOException {
		long count = 0;
		int n = 0;
		// Writes exactly the n bytes each read returned and adds n to the running total until read
		// reports EOF.
		while (EOF != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
}
