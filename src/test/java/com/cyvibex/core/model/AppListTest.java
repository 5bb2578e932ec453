/*
 * Checks that favourite and recent apps persist in the local database across a fresh AppList.
 * reopen clears the private sInstance field by reflection and resets the ORMLite helper before
 * initializing again, so each read after it comes from storage.
 */
package com.cyvibex.core.model;

import static org.junit.Assert.assertEquals;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    private static AppList reopen() throws Exception {
        Field instance = AppList.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        OpenHelperManager.setHelper(null);
        AppList.initInstance(RuntimeEnvironment.getApplication());
        return AppList.getInstance();
    }

    private static App save(AppList list, String id, boolean favorite) throws Exception {
        // The 5 ms pause keeps the save times of successive apps apart, and the expected orders
        // below depend on that.
        Thread.sleep(5);
        App app = new App("{\"publicId\":\"" + id + "\",\"name\":\"N" + id + "\"}");
        app.setFavorite(favorite);
        list.saveAppInfo(app);
        return app;
    }

    private static String ids(List<App> apps) {
        StringBuilder ids = new StringBuilder();
        for (App app : apps)
            ids.append(app.getPublicId()).append(app.getTitle()).append(' ');
        return ids.toString();
    }

    @Test
    public void favoritesAndRecentOutliveTheList() throws Exception {
        AppList list = reopen();
        App a = save(list, "a", true);
        save(list, "b", false);
        save(list, "c", true);
        Thread.sleep(5);
        a.updateRecentPosition();
        list.saveAppInfo(a);

        list = reopen();
        // Worked example: a was touched last, so recent reads a, c, b. Favourites leave b out and
        // keep c before a.
        assertEquals("cNc aNa ", ids(list.getFavorites()));
        assertEquals("aNa cNc bNb ", ids(list.getRecent()));

        // Clearing recent must survive a reopen and leave favourites as they were.
        list.clearRecent();
        assertEquals("", ids(reopen().getRecent()));
        assertEquals("cNc aNa ", ids(AppList.getInstance().getFavorites()));
    }
}
