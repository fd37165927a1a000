/*
 * Uploads one video file as a multipart POST on a worker thread inside a started Android service,
 * keeps a progress notification up to date, and reports progress, the result or an error to a
 * ResultReceiver. The static upload, retry and cancelVideoUpload helpers send intents, and
 * onStartCommand turns them into doUpload. doUpload deletes the previously uploaded server video,
 * interrupts the old worker and starts a new one running uploadVideo. The worker checks its
 * interrupt flag between chunks and before delivering. Results are posted through mHandler to the
 * receiver, which VideoResultListener turns into VideoUploadListener callbacks on the main thread.
 */
package com.zalberen.io;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.ws.BaseResponse;
import com.zalberen.io.ws.ZalberenRequest.ServerCode;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.io.ws.services.ImageService;
import com.zalberen.io.ws.services.ImageService.VideoUploadResponse;
import com.zalberen.util.BitmapUtils;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoUploadService extends Service implements Runnable {
	
	/**
	 * Also passed as the chunk length to setChunkedStreamingMode.
	 */
	public static final int BUFFER_SIZE = 4096;
	/**
	 * Applied only as the connect timeout, in milliseconds.
	 */
	public static final int TIMEOUT = 60000;
	/**
	 * Multipart boundary, fixed once per process when the class loads and shared by every upload.
	 */
	private static String BOUNDARY = "SwA" + System.currentTimeMillis() + "SwA";
	private static String DELIMITER = "--";
	
	public static final String LISTENER = "video_listener";
	public static final String RETRY = "video_retry";
	public static final String VIDEO_URI = "video_uri";
	public static final String FROM_CAMERA = "video_from_camera";
	public static final String PROGRESS_UPDATE = "progress_update";
	public static final String PROGRESS_INDETERMINATE = "progress_indeterminate";
	public static final String RESULT_OBJ = "result_obj";
	public static final String ERROR = "result_error";
	/**
	 * Result code for progress messages. Code 0 carries a finished result, and any other code,
	 * such as -1 or -2 from run, is an error.
	 */
	public static final int PROGRESS = 206;
	public static String VIDEO_URL = ZalberenWebService.BASE_URL_V2 + "/videoupload.aspx";
	public static String VIDEO_FILENAME = "video.mp4";
	public static String CONTENT_TYPE = "video/mp4";
	public static String VIDEO_PARAM = "video";
	public static String TOKEN_PARAM = "token";
	/**
	 * Notification id shared by every notify and cancel call in this service.
	 */
	public static int PROGRESS_NOTIFICATION = 77;

	/**
	 * Set in onCreate and cleared in onDestroy; cancelVideoUpload and stop do nothing while it is
	 * false.
	 */
	public static boolean sIsRunning = false;
	
	private ResultReceiver mReceiver;
	private Thread mWorkerThread;
	private Handler mHandler;
	private Uri mVideoUri;
	/**
	 * Last server response for mVideoUri. A repeated start with the same URI redelivers it, and
	 * doUpload deletes its server video before a new upload.
	 */
	private ZalberenResponse<VideoUploadResponse> mVideoResponse;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
	/**
	 * Controls deleteLocalVideoIfNeeded: only videos flagged as camera recordings are deleted from
	 * local storage.
	 */
	private boolean mFromCamera = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		sIsRunning = true;
		
		// Created in onCreate on the main thread, so runnables posted to it reach the receiver on
		// that thread.
		mHandler = new Handler();
		
        mNotifyManager = (NotificationManager) 
        		getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        // One builder is reused for every update; setOngoing keeps the notification from being
        // dismissed while the upload runs.
        mBuilder.setContentTitle(getResources().getString(R.string.video_notification_title))
        	    .setOngoing(true)
        	    .setContentText(getResources().getString(R.string.video_notification_upload))
        	    .setSmallIcon(R.drawable.button_yap);
        disableConnectionReuseIfNecessary();
	}

	private void disableConnectionReuseIfNecessary() {
	    // turn off HTTP keep-alive on platforms before Froyo
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	        System.setProperty("http.keepAlive", "false");
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Interrupting the worker makes uploadVideo stop at its next interrupt check.
		sIsRunning = false;
		interruptWorker();
		mVideoUri = null;
		mReceiver = null;
		mVideoResponse = null;
		mHandler = null;
	}
	
	/**
	 * A RETRY intent re-uploads the current URI with the current receiver. Otherwise the receiver
	 * is always replaced first. A new or null URI then replaces the current one, with null acting
	 * as a cancel. The same URI again only redelivers a response that has already arrived.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			if(intent.hasExtra(RETRY) && intent.getBooleanExtra(RETRY, false)) {
				doUpload();
			} else {
				mReceiver = intent.getParcelableExtra(LISTENER);
				Uri video = intent.getParcelableExtra(VIDEO_URI);
				if(video == null || !video.equals(mVideoUri)) {
					// On cancel, the current camera file is deleted while mVideoUri still points
					// at it, before the field is cleared below.
					if(video == null) {
						deleteLocalVideoIfNeeded();
					}
					mFromCamera = intent.getBooleanExtra(FROM_CAMERA, false);
					mVideoUri = video;
					doUpload();
				} else if (mVideoResponse != null) {
					deliverVideoResponse();
				}
			}
		}
		// If the system kills the service, it is not restarted.
		return START_NOT_STICKY;
	}
	
	/**
	 * The earlier server video is deleted and the old worker interrupted before a new thread
	 * starts. With a null URI only this cleanup runs.
	 */
	private void doUpload() {
		deleteVideoIfNeeded();
		interruptWorker();
		if(mVideoUri != null) {
			mWorkerThread = new Thread(this);
			mWorkerThread.start();
		}
	}
	
	/**
	 * Drops the reference after interrupting; the old thread keeps running until it next checks
	 * its flag. The progress notification is cancelled in every case.
	 */
	private void interruptWorker() {
		if(mWorkerThread != null && mWorkerThread.isAlive()) {
			mWorkerThread.interrupt();
			mWorkerThread = null;
		}
		mNotifyManager.cancel(PROGRESS_NOTIFICATION);
	}

	protected void uploadVideo() throws FileNotFoundException, IOException {
		if(mVideoUri != null) {
			// The bar is indeterminate until the first chunk has been sent.
			mBuilder.setProgress(100, 0, true);
			mNotifyManager.notify(PROGRESS_NOTIFICATION, mBuilder.build());
			int nRead = 0;
        	byte[] buffer = new byte[BUFFER_SIZE];
	        final FileInputStream fileInputStream = new FileInputStream(mVideoUri.getPath());
	    	URL url = new URL(VIDEO_URL);
	        final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	        conn.setConnectTimeout(TIMEOUT);  
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setUseCaches(false);
	        // Chunked streaming sends the body as it is written instead of buffering the whole
	        // video in memory.
	        conn.setChunkedStreamingMode(BUFFER_SIZE);
	        conn.setRequestMethod("POST"); 
	        conn.setRequestProperty("Connection", "Keep-Alive"); 
	        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
	        
	        long progress = 0;
	        final DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
	        
	        // First part: the video file, with a fixed field name, filename and content type, then
	        // a blank line before the raw bytes.
	        dos.writeBytes(DELIMITER + BOUNDARY + "\r\n"); 
	        dos.writeBytes("Content-Disposition: form-data; name=\"" + VIDEO_PARAM + "\"; filename=\""+VIDEO_FILENAME +"\"" + "\r\n"); 
	        dos.writeBytes("Content-Type: " + CONTENT_TYPE + "\r\n"); 
			dos.writeBytes("\r\n");
			// available() serves as the file size for percentages. For example, 500,000 of
			// 2,000,000 bytes sent gives (500000/2000000)*100 = 25.
			long total = fileInputStream.available();
	        while( -1 != (nRead=fileInputStream.read(buffer)) ){
	        	dos.write(buffer, 0, nRead);
	        	progress += nRead;
        		// Checked after each chunk is written, so a cancel or a replacement stops the copy
        		// within one buffer.
        		if(Thread.currentThread().isInterrupted()) {
        			break;
        		}
	        	setNotificationProgress((int)((progress * 1.0f / total) * 100), false);
	        }
	        fileInputStream.close();
	        // An interrupted upload closes the connection without the token part or the closing
	        // boundary, and reports nothing.
	        if(Thread.currentThread().isInterrupted()) {
	        	dos.flush();
				dos.close();
				conn.disconnect();
				mNotifyManager.cancel(PROGRESS_NOTIFICATION);
				return;
			}
	        // Second part: the auth token as a plain-text field, then the closing boundary with
	        // its trailing dashes.
	        dos.writeBytes("\r\n");
	        dos.writeBytes(DELIMITER+ BOUNDARY + "\r\n");
	        dos.writeBytes("Content-Type: text/plain\r\n");
	        dos.writeBytes("Content-Disposition: form-data; name=\"" + TOKEN_PARAM + "\"\r\n");
	        String token = ZalberenWebService.getInstance(ZalberenApplication.getInstance()).authToken;
	        dos.writeBytes("\r\n" + token + "\r\n");
	        
			dos.writeBytes(DELIMITER + BOUNDARY + DELIMITER + "\r\n");  
			dos.flush();
			dos.close();
			// Once the body is sent, the bar shows 100 as indeterminate while the server reply is
			// awaited.
			setNotificationProgress(100, true);
	        InputStream in = null;
	        Type responseType;
	        // The response is kept by this worker until it is delivered, so an interrupted worker
	        // never touches the response of the upload that replaced it.
	        ZalberenResponse<VideoUploadResponse> videoResponse;
	        // Any status other than 200 becomes a synthetic response with code -1, so the listener
	        // always receives a ZalberenResponse.
	        if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	        	in = conn.getInputStream();
	        	// The TypeToken keeps the generic type, so Gson can build
	        	// ZalberenResponse<VideoUploadResponse>.
	        	responseType = new TypeToken<ZalberenResponse<VideoUploadResponse>>() {}.getType();
	        	videoResponse = ZalberenWebService.getDefaultGson()
	        			.fromJson(new InputStreamReader(in), responseType);
	        } else {
	        	videoResponse = new ZalberenResponse<VideoUploadResponse>();
	        	videoResponse.response = new BaseResponse<VideoUploadResponse>();
	        	videoResponse.response.code = ServerCode.ERROR;
	        	videoResponse.response.message = "There was an error processing the video upload. Please try again later.";
	        }
	        
			if(in != null) {
				in.close();
			}
			conn.disconnect();
			// If interrupted while waiting for the reply, a video the server accepted is deleted
			// again and a camera file is removed, instead of being published.
			if(Thread.currentThread().isInterrupted()) {
				if(videoResponse != null && videoResponse.response.code == ServerCode.OK) {
					ImageService.deleteVideo(videoResponse.response.data.videoId, null, null);
				}
				deleteLocalVideoIfNeeded();
				return;
			}
			// Only a worker that was not interrupted writes its response to the shared field.
			mVideoResponse = videoResponse;
			deliverVideoResponse();
		}
	}
	
	/**
	 * Only a successful earlier upload has a server video to remove; an error response stays in
	 * the field.
	 */
	private void deleteVideoIfNeeded() {
		if(mVideoResponse != null && mVideoResponse.response.code == ServerCode.OK ) {
			ImageService.deleteVideo(mVideoResponse.response.data.videoId, null, null);
			mVideoResponse = null;
		}
	}

	/**
	 * Called on the worker thread; posting to mHandler moves the receiver call to the main thread.
	 */
	private void deliverError(final int error, final String message) {
		mNotifyManager.cancel(PROGRESS_NOTIFICATION);
		if(mReceiver != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = new Bundle();
	        		bundle.putString(ERROR, message);
	        		mReceiver.send(error, bundle);
				}
			});
		}
	}
	
	/**
	 * Only videos flagged as camera recordings are deleted; any exception is printed and not
	 * rethrown.
	 */
	private void deleteLocalVideoIfNeeded() {

		Log.v("test", "deleteifneeded " + mFromCamera);
		Log.v("test", " " + mVideoUri);
		if(mFromCamera && mVideoUri != null) {
			try {
				BitmapUtils.deleteFile(this, mVideoUri);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The runnable reads mVideoResponse and mVideoUri when it runs, not when it is posted.
	 */
	private void deliverVideoResponse() {
		mNotifyManager.cancel(PROGRESS_NOTIFICATION);
		if(mReceiver != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = new Bundle();
	        		bundle.putSerializable(RESULT_OBJ, mVideoResponse);
                    bundle.putParcelable(VIDEO_URI, mVideoUri);
	        		mReceiver.send(0, bundle);
				}
			});
		}
	}

	/**
	 * Sends a null VIDEO_URI, which onStartCommand treats as a cancel. Does nothing when no
	 * service is running, so it never starts one just to cancel.
	 */
	public static void cancelVideoUpload() {
		if(sIsRunning) {
			Intent intent = new Intent(ZalberenApplication.getInstance(), VideoUploadService.class);
			intent.putExtra(VIDEO_URI, (Uri)null);
			ZalberenApplication.getInstance().startService(intent);
		}
	}
	
	/**
	 * Stopping runs onDestroy, which interrupts the worker and clears the receiver.
	 */
	public static void stop() {
		if(sIsRunning) {
			ZalberenApplication.getInstance().stopService(new Intent(ZalberenApplication.getInstance(), VideoUploadService.class));
		}
	}
	
	public static void upload(Uri videoUri, ResultReceiver listener) {
		upload(videoUri, false, listener);
	}
	
	/**
	 * Starts or reuses the service. Passing the URI of the current upload while its response
	 * exists redelivers that response instead of uploading again.
	 */
	public static void upload(Uri videoUri, boolean fromCamera, ResultReceiver listener) {
		Intent intent = new Intent(ZalberenApplication.getInstance(), VideoUploadService.class);
		intent.putExtra(VIDEO_URI, videoUri);
		intent.putExtra(LISTENER, listener);
		intent.putExtra(FROM_CAMERA, fromCamera);
		ZalberenApplication.getInstance().startService(intent);
	}
	
	/**
	 * Re-uploads the current mVideoUri to the receiver already held; doUpload first deletes the
	 * earlier server video, if any.
	 */
	public static void retry() {
		Intent intent = new Intent(ZalberenApplication.getInstance(), VideoUploadService.class);
		intent.putExtra(RETRY, true);
		ZalberenApplication.getInstance().startService(intent);
	}
	
	/**
	 * Runs on the worker thread and sends straight to the receiver; VideoResultListener's
	 * main-looper handler moves the callback to the main thread.
	 */
	public void setNotificationProgress(int progress, boolean indeterminate) {
		mBuilder.setProgress(100, progress, indeterminate);
		mNotifyManager.notify(PROGRESS_NOTIFICATION, mBuilder.build());
		if(mReceiver != null) {
			Bundle bundle = new Bundle();
			bundle.putInt(PROGRESS_UPDATE, progress);
			bundle.putBoolean(PROGRESS_INDETERMINATE, indeterminate);
			mReceiver.send(PROGRESS, bundle);
		}
	}
	
	public interface VideoUploadListener {
		public void onVideoUploaded(ZalberenResponse<VideoUploadResponse> response);
		public void onVideoUploadError(int errorCode, String message);
		public void onVideoProgressUpdated(int progress, boolean indeterminate);
	}

	@Override
	public void run() {
		try {
			uploadVideo();
		} catch (FileNotFoundException e) {
			// Error codes: -2 means the file could not be opened, and -1 means any other I/O
			// failure or a reply that is not JSON. The message is null in both cases.
			deliverError(-2, null);
			e.printStackTrace();
		} catch (IOException | JsonParseException e) {
			deliverError(-1, null);
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds the listener weakly so a finished screen can be collected, and results that arrive
	 * after that are dropped. setListener lets a recreated screen take over.
	 */
	public static class VideoResultListener extends ResultReceiver {
		private WeakReference<VideoUploadListener> receiver;
		public VideoResultListener(VideoUploadListener receiver) {
			super(new Handler(Looper.getMainLooper()));
			this.receiver = new WeakReference<VideoUploadListener>(receiver);
		}
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			VideoUploadListener videoUploadListener = receiver.get();
			if(videoUploadListener != null) {
				// Code 0 is a finished upload and PROGRESS is a progress update; any other code,
				// such as -1 or -2, goes to the error callback.
				if(resultCode == 0) {
					videoUploadListener.onVideoUploaded((ZalberenResponse<VideoUploadResponse>) resultData.getSerializable(RESULT_OBJ));
				} else if(resultCode == PROGRESS) {
					videoUploadListener.onVideoProgressUpdated(resultData.getInt(PROGRESS_UPDATE, 0), resultData.getBoolean(PROGRESS_INDETERMINATE, false));
				} else {
					videoUploadListener.onVideoUploadError(resultCode, resultData.getString(ERROR));
				}
			}
		}
		
		public void setListener(VideoUploadListener listener) {
			receiver = new WeakReference<VideoUploadService.VideoUploadListener>(listener);
		}
	}
}
