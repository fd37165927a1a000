/*
 * Tells a fragment it was resumed, and whether by navigation.
 */
package com.zalberen.ui;

public interface PostResumeListener {

	public void setPostResumeState(boolean fromNavigation);

}
