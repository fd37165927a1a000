/*
 * Shows an image that gets a centred play icon when a video URL is set, and handles its own
 * clicks. A click on a valid video URL opens the in-app player when isZalberenVideo accepts it,
 * and otherwise fires a view intent that getYouTubeIntent points at a YouTube activity when one
 * resolves. Without a valid video URL, a set image URL opens full screen. The icon bounds are
 * computed once, at the first non-zero size, and onDraw paints the icon over the image only while
 * a video URL is present.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.ui.activities.FullScreenImageActivity;
import com.zalberen.ui.activities.VideoPlayerActivity;

import java.util.List;

public class VideoImageView extends ImageView implements View.OnClickListener {

    public static final String S3_HOST         = ZalberenApplication.getEnvSetting(R.string.S3_HOST);
    public static final String VIDEO_BUCKET    = "video.media-host.example";
    /**
     * 255 is the top of the 0–255 drawable alpha range, so the icon is drawn fully opaque.
     */
    public static final int    PLAY_BUTTON_ALPHA = 255;

    private Drawable           mPlayDrawable;
    private String             mVideoUrl;
    private String             mImageUrl;
    private boolean            hasComputedBounds;

    /**
     * True only when the host contains S3_HOST and the first path segment equals VIDEO_BUCKET: a
     * path of /video.media-host.example/a.mp4 passes, but /other/a.mp4 or an empty path gives
     * false, as do empty or invalid URLs.
     */
    public static boolean isZalberenVideo(String url) {
        boolean isZalberen = false;
        if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url)) {
            Uri videoUri = Uri.parse(url);
            String host = videoUri.getHost();
            if (!TextUtils.isEmpty(host) && host.contains(S3_HOST)) {
                List<String> pathList = videoUri.getPathSegments();
                if (pathList != null && pathList.size() != 0) {
                    String bucketName = pathList.get(0);
                    isZalberen = VIDEO_BUCKET.equals(bucketName);
                }
            }
        }
        return isZalberen;
    }

    public VideoImageView(Context context) {
        super(context);
        init();
    }

    public VideoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPlayDrawable = getContext().getResources().getDrawable(R.drawable.video_play);
        mPlayDrawable.setAlpha(PLAY_BUTTON_ALPHA);
        setOnClickListener(this);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn after the image so the icon sits on top of it.
        super.onDraw(canvas);
        if (mVideoUrl != null) {
            mPlayDrawable.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Once set, the flag keeps the bounds fixed for later size changes. Example: w=200, h=100
        // and a 48×48 icon give left 76, top 26 and bounds (76, 26, 124, 74).
        if (!hasComputedBounds) {
            if (w != 0 && h != 0) {
                hasComputedBounds = true;

                int left = (w - mPlayDrawable.getIntrinsicWidth()) / 2;
                int top = (h - mPlayDrawable.getIntrinsicHeight()) / 2;
                mPlayDrawable.setBounds(left, top, left + mPlayDrawable.getIntrinsicWidth(), top
                        + mPlayDrawable.getIntrinsicHeight());
            } else {
                hasComputedBounds = false;
            }
        }
    }

    /**
     * This setter and setImageUrl each set clickability from their own argument only, so whichever
     * runs last decides; setImageUrl(null) after a video URL makes the view unclickable.
     */
    public void setVideoURL(String videoURL) {
        mVideoUrl = videoURL;
        if (mVideoUrl == null) {
            setOnClickListener(null);
            setClickable(false);
        } else {
            this.setOnClickListener(this);
            setClickable(true);
        }
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
        if (mImageUrl == null) {
            setOnClickListener(null);
            setClickable(false);
        } else {
            this.setOnClickListener(this);
            setClickable(true);
        }
    }

    @Override
    public void onClick(View v) {
        // The video URL takes precedence; an invalid one falls through to the image branch.
        if (mVideoUrl != null && URLUtil.isValidUrl(mVideoUrl)) {
            if (isZalberenVideo(mVideoUrl)) {
                VideoPlayerActivity.launch(getContext(), mVideoUrl);
            } else {
                Context ctx = getContext();
                ctx.startActivity(getYouTubeIntent(ctx, mVideoUrl));
            }
        } else if(mImageUrl!=null){
        	FullScreenImageActivity.startActivity(mImageUrl, getContext());
        }
    }

    /**
     * Keeps the implicit ACTION_VIEW intent but pins it to the first resolved activity whose class
     * name contains "youtube"; if none matches, the system picks the handler.
     */
    public static Intent getYouTubeIntent(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i, 0);
        for (int index = 0; index < list.size(); index++) {
            ResolveInfo info = list.get(index);
            if (info.activityInfo.name.contains("youtube")) {
                i.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                break;
            }
        }
        return i;
    }
}
