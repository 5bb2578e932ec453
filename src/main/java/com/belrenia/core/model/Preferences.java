/*
 * Persists the user's incidence identifiers and the last list check time in default shared
 * preferences, and holds the server Defaults in memory. Identifiers are stored as one comma-joined
 * string that begins with an empty entry, which the getters drop; configure must set the context
 * before any stored value is read or written.
 */
package com.belrenia.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class Preferences {

    private static Context sContext;
    private Defaults mDefaults;

    private static final String INCIDENCE_IDENTIFIERS = "INCIDENCE_IDENTIFIERS";
    private static final String ARCHIVED_INCIDENCE_IDENTIFIERS = "ARCHIVED_INCIDENCE_IDENTIFIERS";
    private static final String LAST_CHECK_INCIDENCES_LIST = "LAST_CHECK_INCIDENCES_LIST";

    public void configure(Context context) {
        sContext = context;
    }

    private static final Preferences sInstance = new Preferences();

    public static Preferences getInstance() {
        return sInstance;
    }

    private Preferences() {
    }

    /**
     * Starting from nothing, an empty string splits to one empty entry, so adding a stores ,a and
     * adding b next stores ,a,b.
     */
    public void addIncidenceIdentifier(String identifier) {
        SharedPreferences sp = loadPrefs();
        String sKeys = sp.getString(INCIDENCE_IDENTIFIERS, "");
        ArrayList<String> keys = new ArrayList<>(Arrays.asList(sKeys.split(",")));
        keys.add(identifier);
        String merged = TextUtils.join(",", keys);
        sp.edit().putString(INCIDENCE_IDENTIFIERS, merged).apply();
    }

    /**
     * Takes the list without its leading empty entry, drops the first match, clears the key and
     * writes the list back with the empty entry restored, so ,a,b minus a becomes ,b and removing
     * the last one stores an empty string.
     */
    public void removeIncidenceIdentifier(String identifier) {
        SharedPreferences sp = loadPrefs();
        ArrayList<String> incidences = getIncidencesIdentifiers();
        incidences.remove(identifier);
        removeAllIncidences();
        incidences.add(0, "");
        String merged = TextUtils.join(",", incidences);
        sp.edit().putString(INCIDENCE_IDENTIFIERS, merged).apply();
    }

    public void removeAllIncidences() {
        SharedPreferences sp = loadPrefs();
        sp.edit().remove(INCIDENCE_IDENTIFIERS).apply();
    }

    public ArrayList<String> getIncidencesIdentifiers() {
        ArrayList<String> ids = new ArrayList<>();
        SharedPreferences sp = loadPrefs();
        String sKeys = sp.getString(INCIDENCE_IDENTIFIERS, "");

        // An empty string means no identifiers, so the leading-entry removal is skipped.
        if (!sKeys.isEmpty()) {
            ids.addAll(Arrays.asList(sKeys.split(",")));
            // the stored list starts with an empty entry
            ids.remove(0);
        }

        return ids;
    }

    public ArrayList<String> getArchivedIncidencesIdentifiers() {
        ArrayList<String> ids = new ArrayList<>();
        SharedPreferences sp = loadPrefs();
        String sKeys = sp.getString(ARCHIVED_INCIDENCE_IDENTIFIERS, "");

        if (!sKeys.isEmpty()) {
            ids.addAll(Arrays.asList(sKeys.split(",")));
            ids.remove(0);
        }

        return ids;
    }

    /**
     * Active identifiers come first, followed by the archived ones.
     */
    public ArrayList<String> getAllIncidencesIdentifiers() {
        ArrayList<String> incidences = getIncidencesIdentifiers();
        incidences.addAll(getArchivedIncidencesIdentifiers());
        return incidences;
    }

    public void updateCheckDate() {
        SharedPreferences sp = loadPrefs();
        sp.edit().putLong(LAST_CHECK_INCIDENCES_LIST, System.currentTimeMillis()).apply();
    }

    /**
     * Returns 0 when no check has been recorded.
     */
    public long getLastUpdateDate() {
        long lastDate = 0;
        SharedPreferences sp = loadPrefs();

        return sp.getLong(LAST_CHECK_INCIDENCES_LIST, lastDate);
    }

    /**
     * Defaults live only in memory and are gone when the process ends.
     */
    public void setDefaults(Defaults defaults) {
        mDefaults = defaults;
    }

    public Defaults getDefaults() {
        return mDefaults;
    }

    private SharedPreferences loadPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }
}
