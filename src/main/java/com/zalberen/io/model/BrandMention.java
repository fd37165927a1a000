/*
 * Serializable Gson reference to a brand: its id, its name and an integer mood, with no equality
 * or feed identity of its own.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BrandMention implements Serializable {

	private static final long serialVersionUID = 5590340031572937231L;

	@SerializedName("BrandId")
	public long brandId;
	
	@SerializedName("BrandName")
	public String brandName;
	
	@SerializedName("Mood")
	public int mood;
	
}
