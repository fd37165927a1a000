/*
 * Builds a multipart/form-data body holding one file part followed by plain-text parts. Subclasses
 * register the file with setFileToUpload and text fields with addStringUpload before the request
 * is sent. getBody then reads the whole file into memory and writes every part between boundary
 * lines. getFileContentType supplies the type of the file part.
 */
package com.zalberen.io.ws;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.zalberen.io.ws.services.ImageService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public abstract class MultiPartRequest<T> extends ZalberenRequest<T> {
	public static final int UPLOAD_TIMEOUT = 30000;
	private static String DELIMITER = "--";
	/**
	 * Computed once when the class loads, so every request in the process shares the same
	 * boundary.
	 */
	private static String BOUNDARY = "SwA" + System.currentTimeMillis() + "SwA";

	private Map<String, String> mStringsMap = new HashMap<String, String>();
	private String mParamName;
	private String mFileName;
	private File mFile;

	public MultiPartRequest(String url, Type clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(url, null, clazz, listener, errorListener);
		// Allows 30 seconds per attempt with zero retries, so a slow upload is not resent.
		setRetryPolicy(new DefaultRetryPolicy(UPLOAD_TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	public void setFileToUpload(String paramName, String fileName, File file) {
		this.mFileName = fileName;
		this.mParamName = paramName;
		this.mFile = file;
	}

	public void addStringUpload(String paramName, String content) {
		mStringsMap.put(paramName, content);
	}

	public Map<String, String> getStringUploads() {
		return mStringsMap;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			baos.write((DELIMITER + BOUNDARY + "\r\n").getBytes());
			baos.write(("Content-Disposition: form-data; name=\"" + mParamName + "\"; filename=\"" + mFileName + "\"\r\n").getBytes());
			baos.write(("Content-Type: " + getFileContentType() + "\r\n").getBytes());
			baos.write("\r\n".getBytes());

			// mFile must have been set by now; the finally block closes the stream even if copying
			// fails.
			FileInputStream fileInputStream = new FileInputStream(mFile);
			try {
				ImageService.copyLarge(fileInputStream, baos);
			} finally {
				fileInputStream.close();
			}
			baos.write(("\r\n").getBytes());

			// Text parts follow the file in HashMap iteration order, which is unspecified.
			for (Map.Entry<String, String> entry : mStringsMap.entrySet()) {
				baos.write((DELIMITER + BOUNDARY + "\r\n").getBytes());
				baos.write("Content-Type: text/plain\r\n".getBytes());
				baos.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n").getBytes());
				baos.write(("\r\n" + entry.getValue() + "\r\n").getBytes());
			}

			baos.write((DELIMITER + BOUNDARY + DELIMITER + "\r\n").getBytes());

			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			// getBody may only throw AuthFailureError, so read failures are wrapped in it.
			throw new AuthFailureError("Failed", e);
		}
	}

	public abstract String getFileContentType();
}
