/*
 * Serializable Gson model of a badge. It holds thumbnail and full-size image URLs at three scales,
 * plus whether the badge was earned, when it was earned and the coins it awarded. Equality and
 * hashing use only id. Two static helpers choose, from the device's densityDpi, which image URL to
 * show.
 */
package com.zalberen.io.model;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Badge implements FeedItem, Serializable {
	
	private static final long serialVersionUID = -5015480295821961954L;

	@SerializedName("Id")
	public long id;

	@SerializedName("Name")
	public String name;

	/**
	 * Filled from the JSON "Description" key, not a "Details" key.
	 */
	@SerializedName("Description")
	public String details;
	
	@SerializedName("Image")
	public String image;
	
	@SerializedName("ImageFull")
	public String imageFull;
	
	@SerializedName("Image2x")
	public String image2x;
	
	@SerializedName("ImageFull2x")
	public String imageFull2x;
	
	@SerializedName("Image3x")
	public String image3x;

	@SerializedName("ImageFull3x")
	public String imageFull3x;
	
	@SerializedName("Earned")
	public boolean earned;
	
	/**
	 * Kept as the raw string sent by the server; it is not parsed into a date.
	 */
	@SerializedName("DateEarned")
	public String dateEarned;
	
	/**
	 * A string rather than a number, so do arithmetic on it only after parsing.
	 */
	@SerializedName("CoinsAwarded")
	public String coinsAwarded;
	
	@Override
	public long getFeedId() {
		return id;
	}
	
	@Override
	public FeedType getFeedType() {
		return FeedType.Badge;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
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
		Badge other = (Badge) obj;
		if (id != other.id)
			return false;
		return true;
	}
	
	/**
	 * Low, medium and any unlisted density give imageFull, high gives imageFull2x, and xhigh or
	 * xxhigh give imageFull3x. For example, densityDpi 480 (xxhigh) returns imageFull3x, and 640
	 * falls to the default, imageFull. The result is null if the chosen field was absent in the
	 * JSON.
	 */
	public static String getBadgeFullUrl(Badge badge, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int dens = metrics.densityDpi;
		 String imageUrl;
		 switch(dens) {

		 case DisplayMetrics.DENSITY_LOW:
			 imageUrl = badge.imageFull;
		     break;

		 case DisplayMetrics.DENSITY_MEDIUM:
			 imageUrl = badge.imageFull;
		     break;

		 case DisplayMetrics.DENSITY_HIGH:
			 imageUrl = badge.imageFull2x;
		     break;

		 case DisplayMetrics.DENSITY_XHIGH:
			 imageUrl = badge.imageFull3x;
			 break;
			 
		 case DisplayMetrics.DENSITY_XXHIGH:
			 imageUrl = badge.imageFull3x;
			 break;
			 
		 default:
			 imageUrl = badge.imageFull;
		}
		 
		 return imageUrl;
	 }
	
	/**
	 * This follows the same mapping as getBadgeFullUrl, but an unlisted density falls back to
	 * image2x rather than the 1x image. For example, densityDpi 640 returns image2x.
	 */
	public static String getBadgeUrl(Badge badge, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int dens = metrics.densityDpi;
		 String imageUrl;
		 switch(dens) {

		 case DisplayMetrics.DENSITY_LOW:
			 imageUrl = badge.image;
		     break;

		 case DisplayMetrics.DENSITY_MEDIUM:
			 imageUrl = badge.image;
		     break;

		 case DisplayMetrics.DENSITY_HIGH:
			 imageUrl = badge.image2x;
		     break;

		 case DisplayMetrics.DENSITY_XHIGH:
			 imageUrl = badge.image3x;
			 break;
			 
		 case DisplayMetrics.DENSITY_XXHIGH:
			 imageUrl = badge.image3x;
			 break;
			 
		 default:
			 imageUrl = badge.image2x;
		}
		 
		 return imageUrl;
	 }
}
