package com.zalberen.io.model;

/**
 * Channel an invite or share goes out on. The ordinal is sent to the service as the invite type.
 */
public enum ZalberenInviteType {
	Facebook,
	Twitter,
	Email,
	Text
}
