/*
 * Gson-mapped advertisement feed item with an image, a link and a name. equals and hashCode use
 * only id, so two Ads with the same id are equal even when their other fields differ.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

public class Ad implements FeedItem {
	
	@SerializedName("Id")
	public long id;

	@SerializedName("Image")
	public String image;
	
	@SerializedName("Link")
	public String link;
	
	@SerializedName("Name")
	public String name;

	@Override
	public FeedType getFeedType() {
		return FeedType.Ad;
	}
	
	public long getFeedId() {
		return id;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// XOR of the high and low halves folds the long id into an int; for example, id 1 gives 31
		// + 1 = 32.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Ad other = (Ad) obj;
		if (id != other.id)
			return false;
		return true;
	}
}
