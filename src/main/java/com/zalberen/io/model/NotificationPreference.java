/*
 * Serializable per-type setting that pairs a NotificationTypeId with the boolean read from the
 * JSON "Email" key.
 */
package com.zalberen.io.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NotificationPreference implements Serializable {
	
	private static final long serialVersionUID = 7391426582165159397L;

	@SerializedName("NotificationTypeId")
	public int type;
	
	@SerializedName("Email")
	public boolean enabled;
	
	/**
	 * For example, type 3 and enabled true give "NotificationPreference [type=3, enabled=true]".
	 */
	@Override
	public String toString() {
		return "NotificationPreference [type=" + type + ", enabled="
				+ enabled + "]";
	}
	
}
