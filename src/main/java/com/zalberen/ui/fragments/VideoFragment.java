package com.zalberen.ui.fragments;

import android.annotation.SuppressLint;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalberen.R;
import com.zalberen.ui.activities.YapCreationActivity;
import com.zalberen.util.BitmapUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoFragment extends CameraFragment implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener{
	
	public static final String TAG = "VideoFragment";
	
	/** Time frequency to update the {@link ProgressBar} that indicates how much video was captured. */
	public static final int TIMER_FREQUENCY = 50; //in milliseconds
	
	/** Maximum length of the video. 15 seconds by default. */
	public static final int MAX_VIDEO_LENGTH = 15000; //in milliseconds
	
	/** Instance of {@link MediaRecorder} to capture video and audio. And save in a file. */
	private MediaRecorder mMediaRecorder;
	
	/** Low level quality information about the recording session. */
	private CamcorderProfile mProfile;
	
	/** Uri representing the video file. */
	private Uri mCapturedVideoUri;
	
	/** Button to switch between cameras. */
	private View mCameraSwap;
	
	/** {@link ProgressBar} indicating how much of the video was captured. */
	private ProgressBar mProgressBar;
	
	/** {@link Timer} to change the {@link ProgressBar} in a certain {@link #TIMER_FREQUENCY}. */
	private Timer mTimer;
	
	/** State that indicates how to handle the captured video. */
	private boolean mSaveVideo = false;
	
	/** Just indicate whether a video is being captured or not. */
	private boolean mIsRecording = false;
		
	@Override
	public void pickExternalFile() {
		pickVideoFromGallery();		
	}
	
	@Override
	public void onModeSwapClick() {
		getActivity().onBackPressed();
	}
	
	public VideoFragment() {
		super();
	}
	
	public static CameraFragment newInstance() {
		return createVideoFragment();
	}
	
	public static VideoFragment createVideoFragment() {
		return new VideoFragment();
	}		
	
	@SuppressLint("NewApi")
	private void getBestCamcorderProfile() {
		// Takes the first supported quality from createDesiredProfileList; if none is supported
		// mProfile keeps its previous value, which may be null.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			List<Integer> profiles = createDesiredProfileList();
			for(Integer profile: profiles) {
				if(CamcorderProfile.hasProfile(mCurrentCamera, profile)) {
	 				mProfile = CamcorderProfile.get(mCurrentCamera, profile);
	 				break;
				}
			}
		}
		else {
			if(Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
				//CamcorderProfile.get(cameraId, quality) is not available on API 8.
				mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
			}
			else {
				mProfile = CamcorderProfile.get(mCurrentCamera, CamcorderProfile.QUALITY_LOW);
			}			
		}
	}
	
	@SuppressLint("InlinedApi")
	private List<Integer> createDesiredProfileList() {
		// Order is preference order: 480p first, QUALITY_LOW last.
		List<Integer> mProfileList = new ArrayList<Integer>();
		
		mProfileList.add(CamcorderProfile.QUALITY_480P);
		mProfileList.add(CamcorderProfile.QUALITY_CIF);
		mProfileList.add(CamcorderProfile.QUALITY_LOW);
		
		return mProfileList;
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_video_capture, container, false);
		
		initCommonViews();
		
		mCameraSwap = mView.findViewById(R.id.camera_switch);
		mProgressBar = (ProgressBar) mView.findViewById(R.id.video_progress);
		mProgressBar.setMax(getMaxVideoLength());
		
		return mView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if(!mIsRecording) {
			mCameraSwap.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		//Recording progress is not kept with the view state.
		mProgressBar.setProgress(0);
	}
	
	@Override
	public void onPreviewClick() {
		//only do auto focus if it is not currently recording.
		if(!mIsRecording) {
			requestAutoFocus();
		}
	}
	
	@Override
	public void onMainButtonClick() {
		// The main button toggles: the second press finishes and keeps the video.
		if(mIsRecording) {
			onHandleNextEvent();
		}
		else {
			startRecording();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mListener.getSwapCameraView().setVisibility(View.GONE);
		((YapCreationActivity.ActionBarHolder) mYapCreationActivity.getActionBarView().getTag()).mNextButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Recorder is stopped before it is released, and mIsRecording is cleared only after release so
	 * a second call is a no-op. Unless onHandleNextEvent set mSaveVideo first, the file is
	 * deleted.
	 */
	private void stopRecording() {
		if(mIsRecording) {
			mTimer.cancel();
			try {
				mMediaRecorder.stop();
			} catch (RuntimeException e) {
				// Stopped before any data was written: the file holds no video and is discarded.
				mSaveVideo = false;
			}
			releaseMediaRecorder();
			mIsRecording = false;
			
			//the video is discarded unless the user explicitly finished the recording.
			if(!mSaveVideo) {
				BitmapUtils.deleteFile(getActivity(), mCapturedVideoUri);
				mPickView.setEnabled(true);
				mModeSwapView.setEnabled(true);
				mCameraSwap.setVisibility(View.VISIBLE);
			}
			else {
				mListener.getSwapCameraView().setVisibility(View.VISIBLE);
				mPickView.setEnabled(true);
				mModeSwapView.setEnabled(true);
				mYapCreationActivity.getHandler().addFragment(VideoPreviewFragment.newInstance(mCapturedVideoUri, true));
			}
		}
	}
	
	private void startRecording() {
		if(prepareVideoRecorder()) {
			mMediaRecorder.start();
			mIsRecording = true;
			
			Toast.makeText(getActivity(), "Recording", Toast.LENGTH_SHORT).show();
			
			hideOptions();
			// Cleared for each new recording so only an explicit finish keeps the file.
			mSaveVideo = false;
			
			mProgressBar.setProgress(0);
			mTimer = new Timer();
			// First tick after 100 ms, then every TIMER_FREQUENCY ms; at 50 ms a 15000 ms limit
			// takes 300 ticks to fill the bar.
			mTimer.scheduleAtFixedRate(new MyProgressTask(), 100, TIMER_FREQUENCY);
		}
	}
	
	/**
	 * Disable the two other available modes from operation. Specifically, while capturing
	 * a video don't allow the user to pick an image or swap cameras.
	 */
	private void hideOptions() {
		mPickView.setEnabled(false);
		mModeSwapView.setEnabled(false);
		mCameraSwap.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Internal use only. Periodically updates the {@link #mProgressBar}. Will calculate how much the video
	 * has progressed in a the specified {@link #TIMER_FREQUENCY}. 
	 */
	private class MyProgressTask extends TimerTask {
		
		@Override
		public void run() {
			// Progress is counted from ticks, not read from the recorder, so it only approximates
			// elapsed time. This runs on the Timer thread, not the UI thread.
			mProgressBar.setProgress(mProgressBar.getProgress() + TIMER_FREQUENCY);
		}
	}
	
	@SuppressLint("NewApi")
	private boolean prepareVideoRecorder() {
		
		mMediaRecorder = new MediaRecorder();
		
		// The camera must be unlocked before MediaRecorder can take it; releaseMediaRecorder locks
		// it again.
		mCamera.unlock();
		mMediaRecorder.setCamera(mCamera);
		
		//Source from capturing video and sound
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		
		//Format type of storing the audio and video in a file
		mMediaRecorder.setOutputFormat(mProfile.fileFormat);
		mMediaRecorder.setOnInfoListener(this);
		
		// Whichever limit is hit first fires onInfo, which ends and keeps the recording.
		mMediaRecorder.setMaxDuration(getMaxVideoLength());
		mMediaRecorder.setMaxFileSize(getMaxVideoSize());
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			mMediaRecorder.setOrientationHint(mRotation);
		}
		
		//Generate the uri representing the output file.
		mCapturedVideoUri = BitmapUtils.generateFile(1);
		mMediaRecorder.setOutputFile(mCapturedVideoUri.getPath());
		
		mMediaRecorder.setVideoSize(mProfile.videoFrameWidth, mProfile.videoFrameHeight);
		mMediaRecorder.setVideoFrameRate(mProfile.videoFrameRate);
		mMediaRecorder.setVideoEncodingBitRate(mProfile.videoBitRate);
		
		mMediaRecorder.setAudioChannels(mProfile.audioChannels);
		mMediaRecorder.setAudioEncodingBitRate(mProfile.audioBitRate);
		mMediaRecorder.setAudioSamplingRate(mProfile.audioSampleRate);
		
		mMediaRecorder.setVideoEncoder(mProfile.videoCodec);
		mMediaRecorder.setAudioEncoder(mProfile.audioCodec);
		
		//Prepare the MediaRecorder for capturing
		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		}
		
		return true;
	}
	
	private long getMaxVideoSize() {
		// Size is in megabytes, default 10, so 10 * 1024 * 1024 = 10485760 bytes. The product is
		// computed as int before widening to long.
		return (mVideoSettings == null ? 10 : mVideoSettings.videoMaxSize) * 1024 * 1024;
	}
	
	private int getMaxVideoLength() {
		// Settings give seconds, so 15 becomes 15000 ms, the same as the default MAX_VIDEO_LENGTH.
		return mVideoSettings == null ? MAX_VIDEO_LENGTH : mVideoSettings.videoMaxLength * 1000;
	}
	
	private void releaseMediaRecorder() {
		if(mMediaRecorder != null) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
			mCamera.lock();
		}
	}
	
	@Override
	protected void stopCamera() {
		// A recording still running when the camera stops is discarded, since mSaveVideo is false.
		if(mIsRecording) {
			stopRecording();
		}
		// Also releases a recorder that was created but never started.
		releaseMediaRecorder();
		super.stopCamera();
	}
	
	@Override
	protected void setupCamera() {	
		// The profile is picked before the preview size is set so preview and recording use the
		// same frame dimensions.
		getBestCamcorderProfile();	    	    	
		setPreviewDimensions(mProfile.videoFrameWidth, mProfile.videoFrameHeight);
		
		super.setupCamera();
	}
	
	@Override
	public void onHandleNextEvent() {
		if(mIsRecording) {
			mSaveVideo = true;
			stopRecording();
		}
	}
	
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Reaching either limit ends the recording and keeps the video, the same as pressing next.
		if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			onHandleNextEvent();
		}
		else {
			if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
				onHandleNextEvent();
			}
		}
	}
	
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
	}
	
	@Override
	protected void onVideoSettingsNewConfig() {
		super.onVideoSettingsNewConfig();
		
		// Only resized while the view exists; onCreateView reads the limit itself otherwise.
		if(canUploadVideo() && getActivity() != null && isVisible() && mProgressBar != null) {
			mProgressBar.setMax(getMaxVideoLength());
		}
	}
}
