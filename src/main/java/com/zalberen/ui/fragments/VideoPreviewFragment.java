/*
 * Plays back a recorded or picked video for review before it is passed on. newInstance stores the
 * Uri and whether it came from the camera in the arguments, onCreate reads them back, and
 * onViewCreated binds the Uri to the VideoView with this fragment as its prepared, completion and
 * error listener. Playback starts once the player is prepared, and when it completes a replay
 * image appears whose click restarts it from zero. onHandleNextEvent marks the video saved and
 * hands it to the activity; otherwise onDestroy deletes a camera-recorded file, while a gallery
 * file is kept.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalberen.R;
import com.zalberen.util.BitmapUtils;
import com.zalberen.util.ViewUtils;

public class VideoPreviewFragment extends YapCreationFragment implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, 
																		 MediaPlayer.OnErrorListener, View.OnClickListener {
	
	public static final String VIDEO_URI = "video_uri";
	
	public static final String VIDEO_FROM_CAMERA = "video_from_camera";
	
	private Uri mVideoUri;
	
	private View mVideoRoot;
	
	private View mVideoProgress;
	
	private ImageView mImageControl;
	
	private VideoView mVideoPreview;
	
	private MediaController mController;
	
	/**
	 * Set only by onHandleNextEvent and read in onDestroy to decide whether a camera file is
	 * deleted.
	 */
	private boolean mVideoIsSaved = false;
	
	/**
	 * Chooses both the cleanup in onDestroy and, after a playback error, whether the activity
	 * finishes or only goes back.
	 */
	private boolean mIsFromCamera = false;
	
	public VideoPreviewFragment() {
		
	}
	
	public static VideoPreviewFragment newInstance(Uri videoUri) {
		// Without the flag the video counts as a gallery pick, so this fragment never deletes its
		// file.
		return newInstance(videoUri, false);
	}
	
	public static VideoPreviewFragment newInstance(Uri videoUri, boolean fromCamera) {
		VideoPreviewFragment videoPreviewFragment = new VideoPreviewFragment();				
		Bundle args = new Bundle();
		args.putParcelable(VIDEO_URI, videoUri);
		args.putBoolean(VIDEO_FROM_CAMERA, fromCamera); //the video can come from the camera or the gallery
		videoPreviewFragment.setArguments(args);
		return videoPreviewFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVideoUri = getArguments().getParcelable(VIDEO_URI);
		mIsFromCamera = getArguments().getBoolean(VIDEO_FROM_CAMERA);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mVideoRoot = inflater.inflate(R.layout.fragment_video_preview, container, false);
		mVideoPreview = (VideoView) mVideoRoot.findViewById(R.id.video_preview);
		mController = new MediaController(getActivity());
		mVideoPreview.setMediaController(mController);
		mVideoProgress = mVideoRoot.findViewById(R.id.video_progressbar);
		mImageControl = (ImageView) mVideoRoot.findViewById(R.id.video_replay);
		mImageControl.setOnClickListener(this);
		return mVideoRoot;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mVideoPreview.resume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mVideoPreview.pause();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// stopPlayback runs before the view references are cleared, because it needs the
		// VideoView, which is nulled just after.
		mVideoPreview.stopPlayback();
		mVideoPreview = null;
		mVideoProgress = null;
		mImageControl = null;
		mVideoRoot = null;
	}
	
	@Override
	public void onHandleNextEvent() {
		mVideoIsSaved = true;
		mYapCreationActivity.onVideoTaken(true, mVideoUri);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Setting the Uri starts preparing the player; onPrepared then hides the progress view and
		// starts playback.
		mVideoPreview.setVideoURI(mVideoUri);		
		mVideoPreview.setOnPreparedListener(this);
		mVideoPreview.setOnCompletionListener(this);
		mVideoPreview.setOnErrorListener(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes only a camera recording that was never passed on, for example when the user
		// backs out of the preview.
		if(!mVideoIsSaved && mIsFromCamera) {
			BitmapUtils.deleteFile(mYapCreationActivity, mVideoUri);
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		//Show the playback controls as soon as the video is ready.
		mController.show();
		mVideoProgress.setVisibility(View.GONE);
		mVideoPreview.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		ViewUtils.showDialog(this.getActivity(), R.string.video_error, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Activity activity = VideoPreviewFragment.this.getActivity();
				if(activity != null) {
					// A gallery pick closes the whole activity, while a camera recording only
					// steps back to the capture screen.
					if(!mIsFromCamera) {
						activity.finish();
					}
					else {
						activity.onBackPressed();
					}					
				}
			}
		});
		// Returning true marks the error as handled, so the VideoView does not call onCompletion
		// afterwards.
		return true;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		mImageControl.setVisibility(View.VISIBLE);		
	}

	@Override
	public void onClick(View v) {
		// Playback has stopped at the end, so it seeks back to the start before playing again.
		mVideoPreview.seekTo(0);
		mVideoPreview.start();	
		mImageControl.setVisibility(View.GONE);
		mController.show();
	}
}
