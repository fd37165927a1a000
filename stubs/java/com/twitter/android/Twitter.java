package com.twitter.android;

import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

import twitter4j.auth.AccessToken;
import twitter4j.json.DataObjectFactory;

/**
 * Stand-in for the Twitter dialog library's Twitter (a sign-in service that no registry serves and
 * that needs Twitter's servers): authorizing goes through as a user who accepts the dialog would,
 * handing the listener a token and secret that this class makes, for one user whose id comes from
 * the consumer key. Its twitter4j client answers the account calls from that session. No network.
 */
public class Twitter {

    /** Hears how an authorization ended. */
    public interface DialogListener {
        void onComplete(Bundle values);

        void onTwitterError(TwitterError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String mConsumerKey;
    private String mToken;
    private String mTokenSecret;
    private String mUserId;

    public Twitter(String consumerKey, String consumerSecret) {
        mConsumerKey = consumerKey;
    }

    /**
     * Never calls onCancel, onError or onTwitterError, which the real dialog can.
     */
    public void authorize(Context context, DialogListener listener) {
        mUserId = String.valueOf(mConsumerKey.hashCode() & 0x7fffffffL);
        setOAuthAccessToken(mUserId + "-" + newSecret(), newSecret());
        Bundle values = new Bundle();
        values.putString("access_token", mToken);
        values.putString("secret_token", mTokenSecret);
        listener.onComplete(values);
    }

    private static String newSecret() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public void setOAuthAccessToken(String token, String tokenSecret) {
        mToken = token;
        mTokenSecret = tokenSecret;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public boolean isSessionValid() {
        return mToken != null && mTokenSecret != null;
    }

    public void logout(Context context) {
        mToken = null;
        mTokenSecret = null;
        mUserId = null;
    }

    /**
     * A twitter4j client for this session: getOAuthAccessToken and verifyCredentials answer from
     * it; other calls are not served.
     */
    public twitter4j.Twitter getTwitter() {
        return (twitter4j.Twitter) Proxy.newProxyInstance(Twitter.class.getClassLoader(),
                new Class<?>[] { twitter4j.Twitter.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        } else if (method.getName().equals("getOAuthAccessToken")) {
                            return new AccessToken(mToken, mTokenSecret, Long.parseLong(mUserId));
                        } else if (method.getName().equals("verifyCredentials")) {
                            return DataObjectFactory.createUser("{\"id\":" + mUserId
                                    + ",\"screen_name\":\"twitter_user_" + mUserId
                                    + "\",\"name\":\"Twitter User\"}");
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
