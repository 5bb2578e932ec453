/*
 * Turns a short action code from JSON content into an in-app command broadcast instead of
 * displaying content. newInstance configures the fragment and reads the code from its data.
 * startPendingIntent later maps the code to one of the command constants and sends it locally
 * under the shared ACTION key.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvibex.core.model.App;

import org.json.JSONObject;

public class ActionFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    // COMMANDS
    public static final String ACTION_OPEN_MAIN_MENU = "ACTION_OPEN_MAIN_MENU";
    public static final String ACTION_OPEN_SEARCH_MAP = "ACTION_OPEN_SEARCH_MAP";
    public static final String ACTION_OPEN_SEARCH_CATEGORIES = "ACTION_OPEN_SEARCH_CATEGORIES";
    public static final String ACTION_OPEN_FAVORITES = "ACTION_OPEN_FAVORITES";
    public static final String ACTION_OPEN_RECENT = "ACTION_OPEN_RECENT";
    public static final String ACTION_OPEN_CAMERA = "ACTION_OPEN_CAMERA";
    /**
     * Used both as the intent action and as the extra key carrying the command string.
     */
    public static final String ACTION = "ACTION";

    private String mAction;
    private App mApp;

    public static ActionFragment newInstance(JSONObject content, AppFragment appFragment) {
        final ActionFragment fragment = new ActionFragment();
        fragment.configure(content, appFragment);
        // optString yields an empty string when "action" is absent, so mAction is never null for
        // the switch.
        fragment.mAction = fragment.getData().optString("action");
        fragment.mApp = appFragment.getApp();
        return fragment;
    }

    @Override
    public Boolean createNavigableFragment() {
        return false;
    }

    @Override
    public void startPendingIntent(Activity activity) {

        Intent serviceIntent = new Intent(ACTION);
        // For example, "oqr" becomes ACTION_OPEN_CAMERA; a code matching no case adds no extra,
        // yet the intent is still broadcast.
        switch (mAction) {
            case "of":
                serviceIntent.putExtra(ACTION, ACTION_OPEN_FAVORITES);
                break;
            case "om":
                serviceIntent.putExtra(ACTION, ACTION_OPEN_MAIN_MENU);
                break;
            case "osc":
                serviceIntent.putExtra(ACTION, ACTION_OPEN_SEARCH_CATEGORIES);
                break;
            case "osm":
                serviceIntent.putExtra(ACTION, ACTION_OPEN_SEARCH_MAP);
                break;
            case "or":
                serviceIntent.putExtra(ACTION, ACTION_OPEN_RECENT);
                break;
            case "oqr":
                serviceIntent.putExtra(ACTION, ACTION_OPEN_CAMERA);
                break;
        }
        // The synchronous send runs registered receivers before this method returns.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(serviceIntent);
    }
}
