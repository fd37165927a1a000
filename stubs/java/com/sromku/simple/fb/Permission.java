package com.sromku.simple.fb;

/**
 * Stand-in for the simple-facebook library's Permission (a sign-in service that no registry
 * serves): the Facebook permissions the app asks for, by their Facebook names.
 */
public enum Permission {
    EMAIL("email"), USER_BIRTHDAY("user_birthday"), PUBLISH_ACTION("publish_actions");

    /** Whether a permission reads or publishes. */
    public enum Type {
        READ, PUBLISH
    }

    private final String mValue;

    Permission(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
