package com.sromku.simple.fb.entities;

/**
 * Stand-in for the simple-facebook library's Profile (a sign-in service that no registry serves):
 * the profile that SimpleFacebook's stand-in makes for its signed-in user.
 */
public class Profile {

    private final String mId;
    private final String mEmail;
    private final String mBirthday;

    /** A null email or birthday stands for a permission not granted. */
    public Profile(String id, String email, String birthday) {
        mId = id;
        mEmail = email;
        mBirthday = birthday;
    }

    public String getId() {
        return mId;
    }

    /**
     * Username, names and gender are fixed, not the user's.
     */
    public String getUsername() {
        return "facebook.user." + mId;
    }

    public String getFirstName() {
        return "Facebook";
    }

    public String getLastName() {
        return "User";
    }

    public String getEmail() {
        return mEmail;
    }

    public String getGender() {
        return "male";
    }

    public String getBirthday() {
        return mBirthday;
    }
}
