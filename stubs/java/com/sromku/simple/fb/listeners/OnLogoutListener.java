package com.sromku.simple.fb.listeners;

/**
 * Stand-in for the simple-facebook library's logout listener (a sign-in service that no registry
 * serves).
 */
public interface OnLogoutListener {
    void onFail(String reason);

    void onException(Throwable throwable);

    void onThinking();

    void onLogout();
}
