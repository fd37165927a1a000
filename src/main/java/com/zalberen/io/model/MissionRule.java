/*
 * Serializable Gson model of one mission requirement: an id, free-text RuleData and an integer
 * RuleType. The constants are the RuleType values that Mission.requiresRule compares against;
 * BRAND (7) is the only one without a helper in Mission.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MissionRule implements Serializable {
	
	private static final long serialVersionUID = 899753108546049336L;

	@SerializedName("Id")
	public int id;
	
	@SerializedName("RuleData")
	public String data;
	
	@SerializedName("RuleType")
	public int type;
	
	public static final int OVERALL_EXPERIENCE = 1;
	public static final int VIDEO = 2;
	public static final int STORY = 3;
	public static final int LOCATION = 4;
	public static final int STYLIZED_TEXT = 5;
	public static final int PHOTO = 6;
	public static final int BRAND = 7;
}
