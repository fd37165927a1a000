package com.zalberen.io.model;

/**
 * The numeric constants below are separate from ordinal(); for example, Facebook's ordinal is 2,
 * matching FACEBOOK_TYPE.
 */
public enum AccountType {
	None,
	Zalberen,
	Facebook,
	Twitter,
	GPlus,
	Foursquare,
	Instagram;
	
	public static final int ZALBEREN_TYPE = 1;
	public static final int FACEBOOK_TYPE = 2;
	public static final int TWITTER_TYPE = 3;
	
	/**
	 * Returns a new array on each call. It excludes None, Zalberen and GPlus.
	 */
	public static AccountType[] getSocialAccountTypes() {
		return new AccountType[]{ Facebook, Twitter, Foursquare, Instagram};
	}
}
