/*
 * Immutable settings a host supplies to Core.init: an owner id, a main color int and a push
 * registration id. The two-argument constructor sets the registration id to an empty string rather
 * than null.
 */
package com.belrenia.core.model;

public class Config {

    private String mOwnerId;
    private int mMainColor;
    private String mPushRegistrationId;

    public Config(String ownerId, int mainColor) {
        mOwnerId = ownerId;
        mMainColor = mainColor;
        mPushRegistrationId = "";
    }

    public Config(String ownerId, int mainColor, String pushRegistrationId) {
        mOwnerId = ownerId;
        mMainColor = mainColor;
        mPushRegistrationId = pushRegistrationId;
    }

    public int getMainColor() {
        return mMainColor;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public String getPushRegistrationId() {
        return mPushRegistrationId;
    }
}
