package com.zalberen.io.model;

import java.io.Serializable;

/**
 * Place a post was tagged at.
 */
public class PostLocation implements Serializable {

	private static final long serialVersionUID = -2771396153542004838L;

	public String locationId;

	public String locationName;
}
