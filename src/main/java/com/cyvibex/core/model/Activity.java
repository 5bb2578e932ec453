/*
 * One group in the catalog, with a fixed id, name and hex color, and the App objects that
 * ActivitiesList.categorizeApps files into it.
 */
package com.cyvibex.core.model;

import com.cyvibex.core.tools.Color;

import java.util.ArrayList;

public class Activity {
    private ArrayList<App> mApps = new ArrayList<App>();
    private int mId;
    private String mName;
    private String mColor;

    public Activity(int id, String name, String color) {
        mId = id;
        mName = name;
        // A null color, or the text "null", falls back to Config's base color string.
        mColor = color == null || color.equals("null") ? Config.getInstance().getBaseColorString() : color;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Example: "Music" with three apps gives "Music\n(3)".
     */
    public String getFullName() {
        return mName + "\n(" + mApps.size() + ")";
    }

    public String getColor() {
        return mColor;
    }

    public int getBackgroundColor() {
        return Color.change(Color.parseColor(mColor), 1, 0.8f, 1.7f);
    }

    public String getIconName() {
        // Example: id 7 gives "icon_07", 25 gives "icon_25", 0 gives "icon_00" and -1 gives
        // "icon_all".
        return mId == -1 ? "icon_all" : String.format("icon_%02d", mId);
    }

    public boolean hasApps() {
        return mApps.size() > 0;
    }

    public ArrayList<App> getApps() {
        return mApps;
    }

    public void addApp(App app) {
        // contains uses App.equals, which compares publicId, so two App objects with the same
        // publicId are stored once.
        if (!mApps.contains(app))
            mApps.add(app);
    }

    public void clear() {
        mApps.clear();
    }

    @Override
    public boolean equals(Object o) {
        // Two groups are equal when their ids match, whatever their names, colors or apps.
        return o instanceof Activity && ((Activity)o).getId() == mId;
    }
}
