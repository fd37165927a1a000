/*
 * Lets screens ask for a fragment push or a navigation item switch.
 */
package com.zalberen.ui;

import android.support.v4.app.Fragment;

public interface NavigationCallback {

	public void navigateTo(Fragment destination);

	public void navigateToItem(int index);

	public void navigateToItem(MainNavigationHandler.NavigationItem item);

}
