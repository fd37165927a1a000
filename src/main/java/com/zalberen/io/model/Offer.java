package com.zalberen.io.model;

import com.zalberen.io.ws.services.RewardService;

import java.io.Serializable;

/**
 * Offer (a gift card or deal) that coins can be redeemed for.
 */
public class Offer implements RewardService.RewardItem, Serializable {

	private static final long serialVersionUID = 4436218395466427937L;

	public long Id;

	public String Name;

	public String Description;

	public String Image;

	/**
	 * Price in coins.
	 */
	public int Cost;

	@Override
	public long getRewardId() {
		return Id;
	}

	@Override
	public RewardService.RewardType getRewardType() {
		return RewardService.RewardType.Offer;
	}
}
