/*
 * Wraps a JSON object and reads its name and color, returning an empty string when the data is
 * null or the key is missing.
 */
package com.belrenia.core.model;

import com.google.gson.JsonObject;

public class State {
    private JsonObject mData;

    public State(JsonObject data) {
        mData = data;
    }

    public String getName() {
        return mData != null && mData.has("name") ? mData.get("name").getAsString() : "";
    }

    public String getColor() {
        return mData != null && mData.has("color") ? mData.get("color").getAsString() : "";
    }
}
