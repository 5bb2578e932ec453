/*
 * Process-wide holder of the type list that getTypesAsync replaces wholesale; it starts empty, so
 * count is zero until loaded, and get expects a valid index.
 */
package com.belrenia.core.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class Types {
    private final static Types sInstance = new Types();

    private JsonArray mTypes = new JsonArray();


    private Types() {
    }

    public static Types getInstance() {
        return sInstance;
    }

    public void setTypes(JsonArray types) {
        mTypes = types;
    }

    public int count() {
        return mTypes.size();
    }

    public JsonObject get(int position) {
        return mTypes.get(position).getAsJsonObject();
    }
}
