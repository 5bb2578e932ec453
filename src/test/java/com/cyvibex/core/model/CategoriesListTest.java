/*
 * Checks the category load that the splash starts when custom categories are on. initialize() sets
 * hasCustomCategories by reflection, records every SERVER_DID_LOAD_CATEGORIES local broadcast in
 * mLoaded, builds SplashActivity and waits for the first broadcast. The tests then inspect
 * CategoriesList, mLoaded and the requests that Stubs.server recorded.
 */
package com.cyvibex.core.model;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvibex.Stubs;
import com.cyvibex.adhoc.SplashActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoriesListTest {
    /**
     * Load broadcasts received, in arrival order; the tests use its size as the count of
     * notifications.
     */
    private final List<Intent> mLoaded = new ArrayList<>();

    @Rule
    public final Stubs stubs = new Stubs();

    /**
     * Starts the app from its splash with custom categories on; the splash loads the configured app
     * at once (defaultMenuItemPosition=0).
     */
    private void initialize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is written into the private mProperties of the Config instance, before the
        // splash is built.
        Field field = Config.class.getDeclaredField("mProperties");
        field.setAccessible(true);
        ((Properties) field.get(Config.initInstance(app))).setProperty("hasCustomCategories", "true");
        // Registered before the activity starts, so the first broadcast cannot arrive unheard.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mLoaded.add(intent);
            }
        }, new IntentFilter(Server.SERVER_DID_LOAD_CATEGORIES));
        Robolectric.buildActivity(SplashActivity.class).setup();
        Stubs.await(() -> !mLoaded.isEmpty());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "es")
    public void loadedAtStartWithLocalizedNames() throws Exception {
        initialize();
        List<String> names = new ArrayList<>();
        for (Category category : CategoriesList.getInstance().getAll()) {
            names.add(category.getStringId() + " " + category.getName());
        }
        // The es qualifier yields the Spanish names, listed as id then name, in this order.
        assertEquals(Arrays.asList("c1 Comer y beber", "c2 Cultura", "c3 Deporte"), names);
        assertTrue(Stubs.server.requests("categories").get(0).contains("\"userId\":\"u1\""));

        // Once filled, a new load asks nothing and notifies at once.
        Server.getInstance().getCategoriesAsync("u1");
        // Two broadcasts in all, and the second is already delivered when getCategoriesAsync
        // returns, since no wait comes before this check.
        assertEquals(2, mLoaded.size());
        assertEquals(1, Stubs.server.requests("categories").size());
    }

    @Test
    public void failedLoadStillNotifies() throws Exception {
        Stubs.server.stop();
        // With the server stopped the load fails, yet initialize still returns, because its wait
        // ends on the broadcast, which comes anyway.
        initialize();
        assertEquals(1, mLoaded.size());
        assertTrue(CategoriesList.getInstance().isEmpty());
    }
}
