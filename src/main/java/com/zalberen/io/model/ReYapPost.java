package com.zalberen.io.model;

/**
 * Re-yap of another post: parentId and parentText are the original's, lastAction tells who
 * re-yapped it.
 */
public class ReYapPost extends Post {

	private static final long serialVersionUID = 7520334935092613473L;

	public long parentId;

	public String parentText;

	public String lastAction;
}
