package com.facebook.android;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * The app's own helper beside the Facebook SDK's classes: clears the cookies that the sign-in web
 * dialogs left in the WebView store, so the next sign-in asks again.
 */
public class UtilYappem {

    public static void clearCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
