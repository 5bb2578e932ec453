package com.belrenia.core.model;

import com.google.gson.JsonObject;

public class Defaults {
    private JsonObject mJson;

    public Defaults(JsonObject json) {
        mJson = json;
    }

    /**
     * Returns 0 when there is no location object or it has no latitude.
     */
    public Double getLocationLatitude() {
        JsonObject location = mJson.getAsJsonObject("location");

        if (location != null && location.has("latitude")) {
            return location.get("latitude").getAsDouble();
        } else {
            return Double.valueOf(0);
        }
    }

    /**
     * Returns 0 when there is no location object or it has no longitude.
     */
    public Double getLocationLongitude() {
        JsonObject location = mJson.getAsJsonObject("location");

        if (location != null && location.has("longitude")) {
            return location.get("longitude").getAsDouble();
        } else {
            return Double.valueOf(0);
        }
    }

    public int getRadius() {
        if (mJson.has("radius")) {
            return mJson.get("radius").getAsInt();
        } else {
            return 0;
        }
    }

    /**
     * A radius of 0, which includes an absent radius key, means points outside the radius are
     * accepted.
     */
    public Boolean admitOuterRadius() {
        return getRadius() == 0;
    }
}
