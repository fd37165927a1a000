package com.zalberen.io.model;

import java.io.Serializable;

/**
 * Link to a profile on a social network. networkType: 1 Twitter, 2 Facebook, 3 Pinterest,
 * 4 Instagram, 5 YouTube, 7 Vine.
 */
public class SocialMediaNetworks implements Serializable {

	private static final long serialVersionUID = 6305412466287541711L;

	public int networkType;

	public String url;

	/**
	 * Coins a share to this network earns.
	 */
	public int shareCoinConunt;

	/**
	 * The network's site, which a profile link starts with; "" for a type with no site here.
	 */
	public static String getMainUrl(int networkType) {
		switch (networkType) {
		case 3:
			return "http://www.pinterest.com/";
		case 4:
			return "http://instagram.com/";
		case 5:
			return "http://www.youtube.com/";
		case 7:
			return "http://vine.co/";
		default:
			return "";
		}
	}
}
