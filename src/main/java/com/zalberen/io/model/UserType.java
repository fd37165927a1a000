package com.zalberen.io.model;

/**
 * Kind of account a user list or a share is aimed at. The ordinal is what the service receives
 * (GetUsers, Share), and it matches the account codes used elsewhere: Facebook 2, Twitter 3.
 */
public enum UserType {
	None,
	Regular,
	Facebook,
	Twitter
}
