package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

/**
 * Stand-in for the simple-facebook library's login listener (a sign-in service that no registry
 * serves).
 */
public interface OnLoginListener {
    void onFail(String reason);

    void onException(Throwable throwable);

    void onThinking();

    void onNotAcceptingPermissions(Permission.Type type);

    void onLogin();
}
