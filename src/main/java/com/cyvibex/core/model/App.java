/*
 * Stores one app as an ORMLite row: the raw JSON text, its public id, and the recent and favorite
 * flags with their timestamps, saved through AppList.saveAppInfo. The String constructor and
 * setData parse the text into mData. Most getters then read from mData with opt* lookups, so a
 * missing key gives "", 0, false or null instead of throwing. AppUI, ActivitiesList and the
 * content lookups all work through these getters.
 */
package com.cyvibex.core.model;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyvibex.core.interfaces.MainActivityInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable
public class App {
    public static final String DATA = "data";
    public static final String PUBLIC_ID = "public_id";
    public static final String RECENT = "recent";
    public static final String RECENT_POSITION = "recent_position";
    public static final String FAVORITE = "favorite";
    public static final String FAVORITE_POSITION = "favorite_position";

    public static final String APPINFO_INTENT_PUBLIC_ID_KEY = "APPINFO_INTENT_PUBLIC_ID_KEY ";

    /**
     * The primary-key column, filled from the JSON "publicId" key when the String constructor is
     * used.
     */
    @DatabaseField(canBeNull = false, id = true, unique = true, columnName = PUBLIC_ID)
    private String publicId;

    @DatabaseField(columnName = RECENT, defaultValue = "true")
    private Boolean recent;

    /**
     * Holds the millisecond time of the last recent-flag change or updateRecentPosition call, used
     * as an ordering time.
     */
    @DatabaseField(columnName = RECENT_POSITION)
    private long recentPosition;

    @DatabaseField(columnName = FAVORITE, defaultValue = "false")
    private Boolean favorite;

    @DatabaseField(columnName = FAVORITE_POSITION)
    private long favoritePosition;

    /**
     * With useGetSet, ORMLite goes through getData and setData, so loading a row also fills mData.
     */
    @DatabaseField(canBeNull = false, columnName = DATA, useGetSet = true)
    private String data;

    /**
     * mData is not stored in the database, and most getters dereference it, so it must have been
     * parsed before they are called.
     */
    private JSONObject mData;
    /**
     * Stays null until configureTheme runs.
     */
    private Theme mTheme;

    /**
     * ORMLite needs a no-argument constructor to build rows it loads.
     */
    public App() {
    }

    public App(String data) {
        // If parsing fails, the exception is swallowed and every field stays unset. A new app
        // starts recent and not favorite, with both times stamped now.
        try {
            mData = new JSONObject(data);
            publicId = mData.optString("publicId");
            this.data = data;
            this.setRecent(true);
            this.setFavorite(false);
        } catch (Exception ex) { }
    }

    public void configureTheme(MainActivityInterface mainActivity) {
        mTheme = new Theme(mainActivity, this);
    }

    public Theme getTheme() {
        return mTheme;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        // On a parse failure mData is cleared and data keeps its previous text.
        try {
            mData = new JSONObject(data);
            this.data = data;
        } catch (Exception ex) {
            mData = null;
        }
    }

    public Boolean getRecent() {
        return recent;
    }

    public Boolean isRecent() {
        return recent;
    }

    public void setRecent(Boolean recent) {
        this.recent = recent;
        // The time is stamped whatever the new value is, so setting false also moves the position.
        setRecentPosition((new Date()).getTime());
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public Boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
        setFavoritePosition((new Date()).getTime());
    }

    public long getRecentPosition() {
        return recentPosition;
    }

    /**
     * Being private, the position can only change through setRecent or updateRecentPosition.
     */
    private void setRecentPosition(long recentPosition) {
        this.recentPosition = recentPosition;
    }

    public long getFavoritePosition() {
        return favoritePosition;
    }

    private void setFavoritePosition(long favoritePosition) {
        this.favoritePosition = favoritePosition;
    }

    public void updateRecentPosition() {
        setRecentPosition((new Date()).getTime());
    }

    public String getId() {
        // Reads the parsed JSON, not the publicId column, so setPublicId does not change this
        // result.
        return mData.optString("publicId");
    }

    public String getTitle() {
        String result = mData.optString("name");
        return (result == null || result.equals("null")) ? "" : result;
    }

    public String getPhone() {
        return mData.optString("tel");
    }

    public String getEmail() {
        return mData.optString("email");
    }

    public String getImageId() {
        return mData.optString("logo");
    }

    /**
     * Uses only the first address. A missing key or a non-numeric lat or lon falls into the catch
     * and returns null.
     */
    public LatLng getLatLng() {
        LatLng result = null;
        try {
            JSONArray addresses = mData.getJSONArray("addresses");

            if (addresses.length() != 0) {
                JSONObject geolocation = addresses.getJSONObject(0).getJSONObject("geolocation");
                result = new LatLng(geolocation.getDouble("lat"), geolocation.getDouble("lon"));
            }
        } catch (Exception ex) { }
        return result;
    }

    public String getDefaultContentId() {
        return mData.optString("default");
    }

    public JSONObject getAllContents() {
        return mData.optJSONObject("contents");
    }

    public String getLogoAverageColor() {
        String result = Tools.clearString(mData.optString("logoAverageColor"));
        if (result.isEmpty()) {
            // Used when the logo color in the JSON is absent or blank.
            result = "#202020";
        }
        return result;
    }

    public Boolean isHeaderAnimated() {
        return mData.optBoolean("animatedHeader");
    }

    public List<Integer> getActivitiesIds() {
        JSONArray items = mData.optJSONArray("activities");
        List<Integer> retval = new ArrayList<>();

        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                // optInt turns a non-numeric entry into 0, which is the OTHER group's id.
                retval.add(items.optInt(i));
            }
        }
        return retval;
    }

    public List<String> getCategoriesIds() {
        JSONArray items = mData.optJSONArray("categories");
        List<String> retval = new ArrayList<>();

        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                retval.add(items.optString(i));
            }
        }
        return retval;
    }

    public Activity getMainActivity() {
        List<Integer> activities = getActivitiesIds();
        // Takes the first listed activity and returns null when that id is not in the catalog.
        // Needs ActivitiesList.initInstance to have run.
        return activities.size() > 0 ? ActivitiesList.getInstance().getActivity(activities.get(0)) : ActivitiesList.getInstance().getActivity(ActivitiesList.ACTIVITY_OTHER);
    }

    public Category getMainCategory() {
        List<String> categories = getCategoriesIds();
        // With no categories, builds a stand-alone Category from the main activity's id, name and
        // color.
        return categories.size() > 0 ? CategoriesList.getInstance().getCategory(categories.get(0)) : new Category(String.valueOf(getMainActivity().getId()), getMainActivity().getName(), getMainActivity().getColor());
    }

    public JSONObject getContent(String contentId, Boolean log) {
        if (contentId.startsWith("-")) {
            contentId = contentId.substring(1);
        }

        JSONObject contents = getAllContents();
        if (contents != null) {
            if (contentId.equals("@" + getPublicId())) {
                contentId = getDefaultContentId();
            }
            if (log && !contentId.equals(getDefaultContentId()))
                Server.getInstance().logAsync(contentId);

            return contents.optJSONObject(contentId);
        }
        return null;
    }

    public JSONObject getDefaultContent() {
        // Passing the default id means the log condition fails, so nothing is logged.
        return getContent(getDefaultContentId(), true);
    }

    public String getThemeId() {
        return mData.optString("theme");
    }

    public JSONObject getThemeScheme() {
        return mData.optJSONObject("themeScheme");
    }

    public Boolean hiddenHeader() {
        return mData.optBoolean("hiddenHeader");
    }

    public Boolean hiddenTitleHeader() {
        return mData.optBoolean("hiddenTitleHeader");
    }

    public Boolean hiddenTitleMainContent() {
        return mData.optBoolean("hiddenTitleMainContent");
    }

    public String getAddress() {
        // Example: street "Main", number "5", floor "2", door "B", city "Town", province "P" and
        // state "S" give "Main 5, 2 - B Town P (S)". With no addresses the result is "".
        String result = "";
        JSONArray addresses = mData.optJSONArray("addresses");

        if (addresses != null && addresses.length() > 0) {
            JSONObject address = addresses.optJSONObject(0);

            if (address != null) {
                result = address.optString("street");
                result += " " + address.optString("number");

                String floor = address.optString("floor");
                if (!floor.isEmpty())
                    result += ", " + floor;

                String door = address.optString("door");
                if (!door.isEmpty())
                    result += " - " + door;

                JSONObject zipCode = address.optJSONObject("zipCode");
                if (zipCode != null) {
                    JSONArray cities = zipCode.optJSONArray("cities");
                    if (cities != null && cities.length() > 0) {
                        JSONObject city = cities.optJSONObject(0);
                        if (city != null)
                            result += " " + city.optString("name");
                    }

                    result += String.format(" %s", zipCode.optString("province"));
                    result += String.format(" (%s)", zipCode.optString("state"));
                }
            }
        }

        return result;
    }

    public JSONObject getJson() {
        return mData;
    }

    public String getImageUrl() {
        // The doubled %% keeps two literal %d placeholders in the result. Example: logo "xyz"
        // gives SERVER_APP_URL + "resource/thumbnail/xyz/%d/%d".
        return Tools.clearString(getImageId()).isEmpty() ? "" : String.format("%sresource/thumbnail/%s/%%d/%%d", Server.SERVER_APP_URL, getImageId());
    }

    public String getDistance() {
        Double distance = mData.optDouble("distance", 0);

        // The value is treated as kilometres. Example: 0.25 gives "250 m", 3.456 gives "3.46 km",
        // and 0 or a missing value gives "".
        return distance == 0 ? "" : distance < 1 ? String.format("%d m", (int)(distance * 1000)) : String.format("%.2f km", distance);
    }

    public String getLastModificationDate() {
        // A missing date gives "0".
        return String.valueOf(mData.optInt("lastModificationDate"));
    }

    public Boolean checkOwnContentId(String contentId) {
        // Removes every "-" and then compares against the first three characters of the default
        // id, which must therefore be at least three characters long. Example: a default id of
        // "abc123" makes "-abc9" match.
        return contentId.replace("-", "").startsWith(getDefaultContentId().substring(0, 3));
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof App)) {
            return false;
        }
        String id = ((App) o).getPublicId();
        // Equality depends only on publicId, which also drives the duplicate check in
        // Activity.addApp.
        return id.equals(getPublicId());
    }

    public void save() {
        // Needs the AppList singleton to be available.
        AppList.getInstance().saveAppInfo(this);
    }

    public boolean linkWillCall(String linkId) {
        // Passes false so that checking a link never logs a content view.
        JSONObject content = getContent(linkId, false);
        return content != null && content.optString("kind", "").equals("ca");
    }

    public boolean linkWillBrowse(String linkId) {
        JSONObject content = getContent(linkId, false);
        // A link browses only when its kind is "lk" and its data object has external set to true.
        if (content != null && content.optString("kind", "").equals("lk")) {
            JSONObject data = content.optJSONObject("data");
            return data.optBoolean("external");
        }
        return false;
    }
}
