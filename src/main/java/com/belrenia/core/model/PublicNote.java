/*
 * One public note on an incidence, either wrapping server JSON or created in the app with the
 * given text, the current time in milliseconds as its date and fromApp set to true; the getters
 * read that JSON.
 */
package com.belrenia.core.model;

import com.belrenia.core.model.tools.Tools;
import com.google.gson.JsonObject;

public class PublicNote {

    private State mState;
    private JsonObject mData;

    public PublicNote(State state, String text) {
        mData = new JsonObject();
        mState = state;

        mData.addProperty("text", text);
        mData.addProperty("date", System.currentTimeMillis());
        mData.addProperty("fromApp", true);
    }

    public PublicNote(JsonObject data) {
        mData = data;
    }

    /**
     * A note from JSON has no stored state, so one is parsed from its state key on every call.
     */
    public State getState() {
        return mState != null ? mState : new State(mData.get("state").getAsJsonObject());
    }

    public String getDate() {
        long timestamp = (long) mData.get("date").getAsDouble();
        return Tools.timestampToString(timestamp);
    }

    public String getText() {
        return mData.has("text") ? mData.get("text").getAsString() : "";
    }

    public Boolean getSentFromApp() {
        return mData.get("fromApp").getAsBoolean();
    }
}
