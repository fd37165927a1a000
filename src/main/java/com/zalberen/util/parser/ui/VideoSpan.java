package com.zalberen.util.parser.ui;

/**
 * Empty marker for a video of a post: the video's URL and the URL of its thumbnail, which is one
 * of the post's files.
 */
public class VideoSpan {

    private final String mUrl;
    private final String mThumbnail;

    /**
     * Neither value is checked, so a null URL or thumbnail is kept and handed back as it is.
     */
    public VideoSpan(String url, String thumbnail) {
        mUrl = url;
        mThumbnail = thumbnail;
    }

    public String getURL() {
        return mUrl;
    }

    public String getThumbnail() {
        return mThumbnail;
    }
}
