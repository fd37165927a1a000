/*
 * Starts a login flow and reports its result to a ZalberenLoginListener.
 */
package com.zalberen.ui;

public interface LoginStatusDispatcher {
	void setLoginListener(ZalberenLoginListener loginListener);

	void loginForResult();
}
