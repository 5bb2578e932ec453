package com.cyvibex.core.tools;

import android.content.Intent;

import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Server;

/**
 * Opens showcase addresses found in web contents as app contents.
 */
public class LinkToContent {

    /**
     * A content of the fragment's own app opens in that fragment; any other app or content opens
     * in a new AppActivity. Returns false for an address that is not the showcase's, so the
     * WebView loads it.
     */
    public static boolean openContentFromUrl(String url, AppFragment appFragment) {
        if (!Server.getInstance().isValidUrl(url)) {
            return false;
        }
        String id = Server.getInstance().getAppIdFromUrl(url);
        App app = appFragment.getApp();

        if (id.startsWith("-") && app != null && app.checkOwnContentId(id)) {
            appFragment.goToContent(id);
        } else {
            Intent intent = new Intent(appFragment.getActivity(), AppActivity.class);
            intent.putExtra(AppActivity.APP_PUBLIC_ID, id);
            appFragment.startActivity(intent);
        }
        return true;
    }
}
