/*
 * Multipart upload of one local image file, answered with a ZalberenResponse that wraps an
 * ImageUploadResponse. The constructor fills in every part up front: the current auth token, the
 * numeric image type and the file itself. Once built, the request needs no further setup before it
 * is queued.
 */
package com.zalberen.io.ws;

import android.net.Uri;

import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.ws.services.ImageService;

import java.io.File;

public class ImageUploadRequest extends MultiPartRequest<ZalberenResponse<ImageService.ImageUploadResponse>> {
	public static String IMAGE_URL = ZalberenWebService.BASE_URL_V2 + "/ImageUpload.aspx"; 
	public static String IMAGE_FILENAME = "image.jpg";
	public static String IMAGE_PARAM = "image";
	public static String IMAGE_TYPE = "imageType";
	public static String TOKEN_PARAM = "token";
	
	protected int mImageType;
	protected Uri mImageUri; 
	
	public ImageUploadRequest(Uri imageUri, int imageType, Response.Listener<ZalberenResponse<ImageService.ImageUploadResponse>> listener, Response.ErrorListener errorListener) {
		// The anonymous TypeToken subclass keeps the full generic response type for parsing.
		super(IMAGE_URL, new TypeToken<ZalberenResponse<ImageService.ImageUploadResponse>>() {
		}.getType(), listener, errorListener);
		mImageType = imageType;
		
		String token = ZalberenWebService.getInstance(ZalberenApplication.getInstance()).authToken;
		JsonObject jsonObject = new JsonObject();
		// The token is sent as a JSON object string, e.g. {"token":"abc"}, not as the bare value.
		jsonObject.addProperty("token",  token);
		addStringUpload(TOKEN_PARAM, jsonObject.toString());
		addStringUpload(IMAGE_TYPE, String.valueOf(mImageType));
		mImageUri = imageUri;
		// Only the Uri path is used, read as a local file path, so it must name a file that
		// FileInputStream can open when the body is built.
		setFileToUpload(new File(imageUri.getPath()));
	}
	
	public Uri getImageUri() {
		return mImageUri;
	}
	
	public void setFileToUpload(File file) {
		super.setFileToUpload(IMAGE_PARAM, IMAGE_FILENAME, file);
	}
	
	@Override
	public String getFileContentType() {
		return "image/jpeg"; //TODO: Hard coded
	}
}
