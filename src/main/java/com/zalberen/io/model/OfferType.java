package com.zalberen.io.model;

import com.zalberen.io.ws.services.RewardService;

import java.io.Serializable;

/**
 * Kind of offer (gift cards, deals...) listed on the redeem tab.
 */
public class OfferType implements RewardService.RewardItem, Serializable {

	private static final long serialVersionUID = -1880733306738716736L;

	public int id;

	public String name;

	public String image;

	/**
	 * Category picked for the offer list; -1, the value until one is picked, lists all offers of
	 * the type.
	 */
	public int categoryId = -1;

	@Override
	public long getRewardId() {
		return id;
	}

	@Override
	public RewardService.RewardType getRewardType() {
		return RewardService.RewardType.OfferType;
	}
}
