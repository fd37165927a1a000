package com.zalberen.io.model;

import java.io.Serializable;

/**
 * Image attached to a post. For a video the image is its thumbnail, and description holds the
 * video's URL once isVideoThumbnail is set.
 */
public class PostFile implements Serializable {

	private static final long serialVersionUID = 3129468245378617406L;

	public String image;

	public String description;

	public boolean isVideoThumbnail;
}
