package com.sromku.simple.fb;

import com.facebook.SessionLoginBehavior;

/**
 * Stand-in for the simple-facebook library's configuration (a sign-in service that no registry
 * serves): the app id and permissions a login asks for.
 */
public class SimpleFacebookConfiguration {

    final String mAppId;
    final Permission[] mPermissions;

    SimpleFacebookConfiguration(Builder builder) {
        mAppId = builder.mAppId;
        mPermissions = builder.mPermissions;
    }

    /** Builds a configuration. */
    public static class Builder {
        private String mAppId;
        private Permission[] mPermissions = new Permission[0];

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        /** Open graph namespace; no stand-in call uses it. */
        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permission[] permissions) {
            mPermissions = permissions;
            return this;
        }

        /** How the login dialog opens; the stand-in shows none. */
        public Builder setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration(this);
        }
    }
}
