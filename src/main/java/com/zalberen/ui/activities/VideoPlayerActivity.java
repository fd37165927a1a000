/*
 * Plays a video from a Uri carried as the intent's data; launch builds that intent from an address
 * string.
 */
package com.zalberen.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalberen.R;

/**
 * Plays a yap's video, from its address, with the playback controls.
 */
public class VideoPlayerActivity extends ActionBarActivity {

	public static void launch(Context context, String videoUrl) {
		context.startActivity(new Intent(context, VideoPlayerActivity.class).setData(Uri.parse(videoUrl)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		VideoView videoView = (VideoView) findViewById(R.id.video_player);
		videoView.setMediaController(new MediaController(this));
		// Playback starts at once, and the MediaController gives the user pause and seek controls.
		videoView.setVideoURI(getIntent().getData());
		videoView.start();
	}
}
