/*
 * Serializable Gson model of a place: latitude and longitude as doubles, plus name, id, address,
 * distance and icon URL. The Java field names differ from the JSON keys, so the SerializedName
 * values must keep matching the server even if the fields are renamed.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Location implements Serializable {
	
	private static final long serialVersionUID = -5572196867921291078L;

	@SerializedName("Latitude")
	public double latitude;
	
	@SerializedName("Longitude")
	public double longitude;

	@SerializedName("Name")
	public String locationName;
	
	@SerializedName("LocationId")
	public String locationId;
	
	@SerializedName("Address")
	public String locationAddress;
	
	@SerializedName("Distance")
	public double locationDistance;
	
	@SerializedName("Icon")
	public String locationImage;
}
