package com.zalberen.io.model;

/**
 * Short form of the logged user, fetched to show the coins each share earns.
 */
public class UserAbbrev {

	public SocialMediaNetworks[] socialMediaNetworks;
}
