/*
 * Process-wide holder of the current incidence list: setIncidences rebuilds it from a server JSON
 * array, and callers then walk it by index with count and get.
 */
package com.belrenia.core.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Incidences {

    private static final Incidences sInstance = new Incidences();

    private ArrayList<Incidence> mIncidences = new ArrayList<>();

    private Incidences() {
    }

    public static Incidences getInstance() {
        return sInstance;
    }

    public void setIncidences(JsonArray array) {
        mIncidences.clear();
        for (int i = 0; i < array.size(); i++) {
            JsonObject obj = array.get(i).getAsJsonObject();
            if (obj != null) {
                mIncidences.add(new Incidence(obj));
            }
        }
    }

    public int count() {
        return mIncidences.size();
    }

    /**
     * Removing shifts later entries down one index, so indexes taken earlier no longer match after
     * a delete.
     */
    public void delete(int i) {
        mIncidences.remove(i);
    }

    public Incidence get(int i) {
        return mIncidences.get(i);
    }

}
