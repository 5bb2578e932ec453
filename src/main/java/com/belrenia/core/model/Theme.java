package com.belrenia.core.model;

import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

/**
 * Colours the incidence screens with the app's main colour.
 */
public class Theme {

    public static void configureActivity(Activity activity, Toolbar toolbar) {
        int color = Server.getInstance().getConfig().getMainColor();
        toolbar.setBackgroundColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
