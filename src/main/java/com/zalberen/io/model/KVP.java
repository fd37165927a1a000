/*
 * Gson-mapped triple of an integer Key, a string Value and a string CName.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

public class KVP {
	
	@SerializedName("Key")
	public int key;
	
	@SerializedName("Value")
	public String value;
	
	@SerializedName("CName")
	public String cName;

}
