package com.zalberen.io.model;

/**
 * Reply of a redeemed offer. The app reads only the reply's code and message, no field of this.
 */
public class OfferRedeem {
}
