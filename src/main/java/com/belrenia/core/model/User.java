/*
 * Wraps a JSON object and reads name, email and phone, the phone coming from "phoneNumber", giving
 * an empty string when data or key is missing.
 */
package com.belrenia.core.model;

import com.google.gson.JsonObject;

public class User {
    private JsonObject mData;

    public User(JsonObject data) {
        mData = data;
    }

    public String getName() {
        return mData != null && mData.has("name") ? mData.get("name").getAsString() : "";
    }

    public String getEmail() {
        return mData != null && mData.has("email") ? mData.get("email").getAsString() : "";
    }

    public String getPhone() {
        return mData != null && mData.has("phoneNumber") ? mData.get("phoneNumber").getAsString() : "";
    }
}
