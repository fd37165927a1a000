/*
 * Serializable Gson model holding an id and a separate gyftId, both longs; it has no equals, so
 * instances compare by reference.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GiftCard implements Serializable {
	
	private static final long serialVersionUID = -665606057991750285L;

	@SerializedName("Id")
	public long id;
	
	@SerializedName("GyftId")
	public long gyftId;

}
