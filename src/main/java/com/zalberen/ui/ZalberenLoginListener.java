/*
 * Notified when the user's logged-in status changes.
 */
package com.zalberen.ui;

public interface ZalberenLoginListener {
	void userLoggedinStatusChanged(boolean loggedIn);
}
