/*
 * One-time setup entry point: init hands the application context and Config to the Server and
 * Preferences singletons, configures the shared ImageLoader and the Prefs library, then optionally
 * asks the server for defaults. Preferences reads and writes shared preferences through the
 * context set here, so init must run before any of its stored values are used.
 */
package com.belrenia.core.model;

import android.app.Activity;
import android.content.Context;

import com.belrenia.core.R;
import com.koushikdutta.async.future.FutureCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pixplicity.easyprefs.library.Prefs;

public class Core {

    public static void init(Activity activity, Config config,
                            FutureCallback<Boolean> callback) {

        // Server and Preferences keep the application context, which outlives the activity.
        Server.getInstance().configure(activity.getApplicationContext(), config);
        Preferences.getInstance().configure(activity.getApplicationContext());

        // The isInited guard keeps a second init call from reconfiguring the process-wide loader;
        // images show a placeholder while loading, fade in over 300 ms and are cached in memory
        // and on disk.
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .considerExifParams(true)
                    .showImageOnLoading(R.drawable.downloading_drawable)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoaderConfiguration imageConfig = new ImageLoaderConfiguration.Builder(activity)
                    .defaultDisplayImageOptions(options)
                    .build();

            ImageLoader.getInstance().init(imageConfig);
        }

        new Prefs.Builder()
                .setContext(activity)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(activity.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        // Defaults are fetched only when a callback is given, and that callback is handed to the
        // server request.
        if (callback != null) {
            Server.getInstance().getDefaults(callback);
        }
    }
}
