/*
 * Static helpers that turn null or the text "null" into an empty string, deep-merge one JSONObject
 * into another, and hand out view IDs on every API level.
 */
package com.cyvibex.core.model;

import android.os.Build;
import android.view.View;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class Tools {

    public static String clearString(String string) {
        if (string == null || string.equals("null"))
            return "";
        return string;
    }

    /**
     * Merges json2 into json1 in place and returns json1. A key is merged recursively only when
     * both sides hold objects; otherwise json2's value wins. An exception stops the merge, leaving
     * json1 with the keys merged so far.
     */
    public static JSONObject mergeJsonObjects(JSONObject json1, JSONObject json2) {
        try {
            Iterator<String> keys = json2.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json2.get(key);
                if (value instanceof JSONObject && json1.optJSONObject(key) != null)
                    json1.put(key, mergeJsonObjects(json1.getJSONObject(key), (JSONObject) value));
                else {
                    json1.put(key, value);
                }
            }

        } catch (Exception e) {
        }

        return json1;
    }

    /**
     * Next ID to hand out on old API levels, starting at 1.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        // Below API 17 there is no View.generateViewId, so a compare-and-set loop returns the
        // current value and retries if another thread moved the counter first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (;;) {
                final int result = sNextGeneratedId.get();
                // Keep generated IDs at or below 0x00FFFFFF.
                int newValue = result + 1;
                // For example, a counter at 0x00FFFFFF returns that value, and the following call
                // returns 1.
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }
        else
            return View.generateViewId();
    }

}
