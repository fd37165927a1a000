/*
 * Gson-mapped user entry with id, first and last name and image URL; userId is a string, not a
 * number.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

public class FacebookUser {
	
	@SerializedName("UserId")
	public String userId;
	
	@SerializedName("FirstName")
	public String firstName;
	
	@SerializedName("LastName")
	public String lastName;
	
	@SerializedName("Image")
	public String image;

}
