package com.zalberen.ui.fragments;

/**
 * Fragments that may intercept the back key implement this.
 */
public interface BackFragmentHandler {
	/**
	 * Handle at fragment level whether to act as back button is pressed or not.
	 * 
	 * @return true if the back press was handled
	 */
	public boolean onBackPressed();
}
