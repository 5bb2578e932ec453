/*
 * Wraps one incidence, either parsed from a server JSON object or assembled locally from form
 * fields. The JSON constructor copies type, state, public notes, photo URLs, coordinates and
 * street into fields, while id, number, user, date and flags are read from the kept JSON on each
 * call.
 */
package com.belrenia.core.model;

import com.belrenia.core.model.tools.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Incidence {

    private JsonObject mType;
    private JsonObject mData;
    private State mState;
    // 0 when the server gives no location, which the detail screen reads as none.
    private Double mLatitude = 0d;
    private Double mLongitude = 0d;
    private String mName;
    private String mEmail;
    private String mPhone;
    private String mNotes;
    private String mAddress;

    private ArrayList<String> mPhotos = new ArrayList<>();
    private ArrayList<PublicNote> mPublicNotes = new ArrayList<>();

    /**
     * Requires type and state keys holding objects, since getAsJsonObject throws otherwise.
     */
    public Incidence(JsonObject data) {
        mData = data;
        mType = data.get("type").getAsJsonObject();
        mState = new State(data.get("state").getAsJsonObject());

        // Each note entry is wrapped in a PublicNote that keeps its JSON and reads its fields when
        // asked.
        if (data.has("publicNotes")) {
            JsonArray array = data.get("publicNotes").getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                JsonObject obj = array.get(i).getAsJsonObject();
                if (obj != null) {
                    mPublicNotes.add(new PublicNote(obj));
                }
            }
        }

        // Each photo entry becomes a URL by appending its id to Server.PHOTO_URL, so an entry with
        // id abc yields PHOTO_URL followed by abc.
        if (data.has("photos")) {
            JsonArray photos = data.get("photos").getAsJsonArray();
            for (int i = 0; i < photos.size(); i++) {
                JsonObject obj = photos.get(i).getAsJsonObject();
                if (obj != null) {
                    mPhotos.add(Server.PHOTO_URL + obj.get("id").getAsString());
                }
            }
        }

        if (data.has("address")) {
            JsonObject address = data.get("address").getAsJsonObject();
            JsonObject location = address.getAsJsonObject("geolocation");

            // A geolocation object must then carry both latitude and longitude.
            if (location != null) {
                mLatitude = location.get("latitude").getAsDouble();
                mLongitude = location.get("longitude").getAsDouble();
            }
            // Street falls back to an empty string. With no address key, the address stays null
            // and the coordinates 0.
            mAddress = address.has("street") ? address.get("street").getAsString() : "";
        }
    }

    /**
     * Built locally, this instance has no JSON data or state, so getUser, getId, getDate, changed,
     * canRespond and getState only work on instances from the JSON constructor, and getNumber
     * returns an empty string.
     */
    public Incidence(JsonObject type, Double latitude, Double longitude, String name, String email, String phone, String notes, String address, ArrayList<String> photos) {
        mType = type;
        mLatitude = latitude;
        mLongitude = longitude;
        mName = name;
        mEmail = email;
        mPhone = phone;
        mNotes = notes;
        mAddress = address;
        mPhotos = photos;
    }

    public JsonObject getType() {
        return mType;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public String getName() {
        return mName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getNotes() {
        return mNotes;
    }

    public String getAddress() {
        return mAddress;
    }

    public ArrayList<String> getPhotos() {
        return mPhotos;
    }

    public User getUser() {
        JsonObject user = mData.get("user").getAsJsonObject();

        return new User(user);
    }

    public String getId() {
        return mData.get("id").getAsString();
    }

    /**
     * With a number of 42 in the data this returns #42; a missing number or missing JSON gives an
     * empty string.
     */
    public String getNumber() {
        if (mData != null && mData.has("number")) {
            return "#" + mData.get("number").getAsString();
        } else {
            return "";
        }
    }

    public String getTypeName() {
        return mType != null && mType.has("name") ? mType.get("name").getAsString() : "";
    }

    public State getState() {
        return mState;
    }

    public ArrayList<PublicNote> getPublicNotes() {
        return mPublicNotes;
    }

    /**
     * The creation date is read as a double and truncated to a long before formatting, so a
     * fractional value such as 1500.9 becomes 1500.
     */
    public String getDate() {
        long timestamp = (long) mData.get("creationDate").getAsDouble();

        return Tools.timestampToString(timestamp);
    }

    public Boolean changed() {
        return mData.get("changed").getAsBoolean();
    }

    public Boolean canRespond() {
        return mData.get("publicUserCanRespond").getAsBoolean();
    }
}
