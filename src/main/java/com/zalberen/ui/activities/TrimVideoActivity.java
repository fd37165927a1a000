/*
 * Plays the picked video and, when done is tapped, writes a shortened copy to a new file. onClick
 * works out the limit in microseconds and calls trim. trim copies samples from MediaExtractor
 * straight into MediaMuxer without re-encoding, and the new file's Uri becomes the result. If the
 * copy throws, the screen stays open with an error dialog.
 */
package com.zalberen.ui.activities;

import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalberen.R;
import com.zalberen.io.ws.services.ImageService;
import com.zalberen.ui.fragments.VideoFragment;
import com.zalberen.util.BitmapUtils;
import com.zalberen.util.ViewUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays the video given as the intent's data and, on done, hands back as the result's data a copy
 * cut to the longest video the web service takes (the MaxVideoLength seconds of the
 * {@link ImageService.VideoSettings} handed in as {@link #VIDEO_SETTINGS}).
 */
public class TrimVideoActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Intent extra key for the ImageService.VideoSettings; when it is absent, onClick falls back
	 * to VideoFragment.MAX_VIDEO_LENGTH.
	 */
	public static final String VIDEO_SETTINGS = "video_settings";
	/**
	 * Room for one sample at a time; each read overwrites the previous sample after it has been
	 * written.
	 */
	private static final int SAMPLE_BUFFER_SIZE = 1024 * 1024;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trim_video);
		VideoView videoView = (VideoView) findViewById(R.id.trim_video);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(getIntent().getData());
		videoView.start();
		findViewById(R.id.trim_done).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		ImageService.VideoSettings settings = (ImageService.VideoSettings) getIntent().getSerializableExtra(VIDEO_SETTINGS);
		// Both branches give microseconds: the fallback multiplies by 1,000 and the setting by
		// 1,000,000, so a videoMaxLength of 15 gives 15,000,000.
		long maxLength = settings == null ? VideoFragment.MAX_VIDEO_LENGTH * 1000L : settings.videoMaxLength * 1000000L;
		try {
			setResult(RESULT_OK, new Intent().setData(trim(getIntent().getData(), maxLength)));
			finish();
		} catch (IOException | RuntimeException e) {
			// On failure no result is set and the user stays on this screen.
			e.printStackTrace();
			ViewUtils.showDialog(this, R.string.video_unable_to_load);
		}
	}

	/**
	 * Copies the samples of every track up to maxLength microseconds into a new MP4 file.
	 */
	private Uri trim(Uri source, long maxLength) throws IOException {
		// The target Uri comes from BitmapUtils, and the muxer writes to its file path.
		Uri target = BitmapUtils.generateFile(1);
		MediaExtractor extractor = new MediaExtractor();
		extractor.setDataSource(this, source, null);
		MediaMuxer muxer = new MediaMuxer(target.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		// tracks[i] maps extractor track i to the index the muxer gave it, because writeSampleData
		// needs the muxer's index.
		int[] tracks = new int[extractor.getTrackCount()];
		for (int i = 0; i < tracks.length; i++) {
			extractor.selectTrack(i);
			tracks[i] = muxer.addTrack(extractor.getTrackFormat(i));
		}
		// MediaMuxer needs every track added before start, so the loop above must run first.
		muxer.start();
		ByteBuffer buffer = ByteBuffer.allocate(SAMPLE_BUFFER_SIZE);
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// Copying stops at the end of the source, where the read size is negative, or at the first
		// sample in any track whose time passes maxLength.
		while ((info.size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= maxLength) {
			info.presentationTimeUs = extractor.getSampleTime();
			info.flags = extractor.getSampleFlags();
			// getSampleTrackIndex returns an extractor index, which is mapped through tracks.
			muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
			extractor.advance();
		}
		// stop finishes the MP4 file; the target is returned only after this and the releases.
		muxer.stop();
		muxer.release();
		extractor.release();
		return target;
	}
}
