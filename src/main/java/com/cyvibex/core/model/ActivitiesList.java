/*
 * Keeps a single app-wide catalog of Activity groups: ALL (-1), OTHER (0) and numbered groups 1 to
 * 43, each with a localized name and a hex color. initInstance must run once with a Context before
 * getInstance returns anything but null. categorizeApps empties every group, files each App into
 * ALL and into its listed groups or OTHER, then sorts the shared list in place. Because of that
 * sort, getAll and getActivityAtIndex see a new order after each call. Nothing synchronizes
 * sInstance or the list.
 */
package com.cyvibex.core.model;

import android.content.Context;

import com.cyvibex.core.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivitiesList {
    /**
     * The order is construction order until the first categorizeApps call, and after that the
     * order of the last sort.
     */
    private List<Activity> mActivities = new ArrayList<Activity>();

    /**
     * The ids 0 and -1 get special treatment in the sort, in categorizeApps and in
     * App.getMainActivity.
     */
    public final static int ACTIVITY_OTHER = 0;
    public final static int ACTIVITY_ALL = -1;

    private static ActivitiesList sInstance;

    /**
     * Names are read from string resources once, so they stay in the locale that was active when
     * the singleton was built.
     */
    private ActivitiesList(Context context) {
        mActivities.add(new Activity(ACTIVITY_ALL, context.getString(R.string.activity_all), "#231f1e"));
        mActivities.add(new Activity(ACTIVITY_OTHER, context.getString(R.string.activity_other), "#dfdfdf"));
        mActivities.add(new Activity(1, context.getString(R.string.activity_1), "#00381f"));
        mActivities.add(new Activity(2, context.getString(R.string.activity_2), "#f65c1f"));
        mActivities.add(new Activity(3, context.getString(R.string.activity_3), "#00853e"));
        mActivities.add(new Activity(4, context.getString(R.string.activity_4), "#006b6e"));
        mActivities.add(new Activity(5, context.getString(R.string.activity_5), "#a0cdee"));
        mActivities.add(new Activity(6, context.getString(R.string.activity_6), "#008da9"));
        mActivities.add(new Activity(7, context.getString(R.string.activity_7), "#4f91cd"));
        mActivities.add(new Activity(8, context.getString(R.string.activity_8), "#015a84"));
        mActivities.add(new Activity(9, context.getString(R.string.activity_9), "#1a429a"));
        mActivities.add(new Activity(10, context.getString(R.string.activity_10), "#11155e"));
        mActivities.add(new Activity(11, context.getString(R.string.activity_11), "#6c1f7d"));
        mActivities.add(new Activity(12, context.getString(R.string.activity_12), "#c51230"));
        mActivities.add(new Activity(13, context.getString(R.string.activity_13), "#7a003b"));
        mActivities.add(new Activity(14, context.getString(R.string.activity_14), "#98012e"));
        mActivities.add(new Activity(15, context.getString(R.string.activity_15), "#870038"));
        mActivities.add(new Activity(16, context.getString(R.string.activity_16), "#cd1433"));
        mActivities.add(new Activity(17, context.getString(R.string.activity_17), "#f38ab3"));
        mActivities.add(new Activity(18, context.getString(R.string.activity_18), "#f68026"));
        mActivities.add(new Activity(19, context.getString(R.string.activity_19), "#e9a713"));
        mActivities.add(new Activity(20, context.getString(R.string.activity_20), "#ffc324"));
        mActivities.add(new Activity(21, context.getString(R.string.activity_21), "#be571c"));
        mActivities.add(new Activity(22, context.getString(R.string.activity_22), "#bc6d4f"));
        mActivities.add(new Activity(23, context.getString(R.string.activity_23), "#572500"));
        mActivities.add(new Activity(24, context.getString(R.string.activity_24), "#06864d"));
        mActivities.add(new Activity(25, context.getString(R.string.activity_25), "#7c7000"));
        mActivities.add(new Activity(26, context.getString(R.string.activity_26), "#c3a303"));
        mActivities.add(new Activity(27, context.getString(R.string.activity_27), "#5c2a47"));
        mActivities.add(new Activity(28, context.getString(R.string.activity_28), "#472a06"));
        mActivities.add(new Activity(29, context.getString(R.string.activity_29), "#b89c77"));
        mActivities.add(new Activity(30, context.getString(R.string.activity_30), "#3c2957"));
        mActivities.add(new Activity(31, context.getString(R.string.activity_31), "#555d5f"));
        mActivities.add(new Activity(32, context.getString(R.string.activity_32), "#0073b2"));
        mActivities.add(new Activity(33, context.getString(R.string.activity_33), "#a87836"));
        mActivities.add(new Activity(34, context.getString(R.string.activity_34), "#f6821f"));
        mActivities.add(new Activity(35, context.getString(R.string.activity_35), "#f14e23"));
        mActivities.add(new Activity(36, context.getString(R.string.activity_36), "#fdb813"));
        mActivities.add(new Activity(37, context.getString(R.string.activity_37), "#9f2c91"));
        mActivities.add(new Activity(38, context.getString(R.string.activity_38), "#8071b4"));
        mActivities.add(new Activity(39, context.getString(R.string.activity_39), "#22409a"));
        mActivities.add(new Activity(40, context.getString(R.string.activity_40), "#47c5dc"));
        mActivities.add(new Activity(41, context.getString(R.string.activity_41), "#00ab5c"));
        mActivities.add(new Activity(42, context.getString(R.string.activity_42), "#003954"));
        mActivities.add(new Activity(43, context.getString(R.string.activity_43), "#142132"));
    }

    /**
     * Only the first call uses its Context; later calls return the existing instance unchanged.
     */
    static public ActivitiesList initInstance(Context context) {
        if (sInstance == null)
            sInstance = new ActivitiesList(context);
        return sInstance;
    }

    /**
     * Returns null until initInstance has run.
     */
    static public ActivitiesList getInstance() {
        return sInstance;
    }

    /**
     * Example: an app listing [3, 99] goes into ALL and group 3, with 99 skipped. An app listing
     * [] goes into ALL and OTHER. An app listing [3, 3] lands in group 3 once, because addApp
     * ignores duplicates.
     */
    public void categorizeApps(List<App> apps) {
        // Clearing first means a call on a smaller app list leaves no stale members from the last
        // run.
        for (Activity activity : mActivities)
            activity.clear();

        for (App app : apps) {
            List<Integer> categoriesIds = app.getActivitiesIds();

            // Each lookup is a linear scan of the catalog.
            Activity activityAll = getActivity(ACTIVITY_ALL);
            activityAll.addApp(app);

            if (categoriesIds.size() == 0) {
                Activity activityDefault = getActivity(ACTIVITY_OTHER);
                activityDefault.addApp(app);
            }
            else {
                // An id outside the catalog, such as a newer one from the server, is skipped.
                for (Integer categoryId : categoriesIds) {
                    // An id that optInt turned into 0 finds OTHER here.
                    Activity activity = getActivity(categoryId);
                    if (activity != null) {
                        activity.addApp(app);
                    }
                }
            }
        }

        // ALL always sorts first. OTHER sits just after the groups that have apps and before the
        // empty ones, whatever its own size. Other groups sort by app count, largest first.
        // Example: A(5), B(2), C(0) and OTHER end up as ALL, A, B, OTHER, C.
        Collections.sort(mActivities, (lhs, rhs) -> {
            if (lhs.getId() == ACTIVITY_ALL) return -1;
            else if (rhs.getId() == ACTIVITY_ALL) return 1;
            else if (lhs.getId() == ACTIVITY_OTHER) return rhs.getApps().size() > 0 ? 1 : -1;
            else if (rhs.getId() == ACTIVITY_OTHER) return lhs.getApps().size() > 0 ? -1 : 1;
            else {
                if (lhs.getApps().size() > rhs.getApps().size()) return -1;
                else if (lhs.getApps().size() < rhs.getApps().size()) return 1;
                else {
                    // Ties compare only the first character of each name, using a primary-strength
                    // Collator that ignores case and accents, so "Art" and "Auto" count as equal.
                    Collator localeComparator = Collator.getInstance();
                    localeComparator.setStrength(Collator.PRIMARY);
                    return localeComparator.compare(lhs.getName().substring(0, 1), rhs.getName().substring(0, 1));
                }
            }
        });
    }

    /**
     * Returns the internal list itself, so callers see later sorts, and any change they make
     * alters the catalog.
     */
    public List<Activity> getAll() {
        return mActivities;
    }

    /**
     * Returns null for an id not in the catalog.
     */
    public Activity getActivity(int id) {
        for (Activity act : mActivities) {
            if (act.getId() == id) return act;
        }
        return null;
    }

    /**
     * The index follows the current sorted order, and an index out of range throws
     * IndexOutOfBoundsException.
     */
    public Activity getActivityAtIndex(int index) {
        return mActivities.get(index);
    }
}
