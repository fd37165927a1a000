/*
 * Lets code set or read an activity's custom action bar title.
 */
package com.zalberen.ui;

public interface CustomTitleActionBarListener {

	public void setCustomTitle(final String title);

	public void setCustomTitle(final int titleResId);

	public String getCustomTitle();
}
