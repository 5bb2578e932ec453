/*
 * Checks notification and app loads through Server against the stub server of the Stubs rule,
 * after CyvibexCore is initialized. Each call answers through a callback, so results land in an
 * array or list, and Stubs.await waits until one is there.
 */
package com.cyvibex.core.model;

import static org.junit.Assert.assertEquals;

import com.cyvibex.Stubs;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    @Rule
    public final Stubs stubs = new Stubs();

    @Before
    public void setUp() throws Exception {
        CyvibexCore.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void notificationsOfUser() throws Exception {
        // A one-slot array lets the lambda store the result, because captured locals must be
        // effectively final.
        JsonArray[] result = new JsonArray[1];
        Server.getInstance().getNotifications("u1", (e, r) -> result[0] = r);
        Stubs.await(() -> result[0] != null);
        assertEquals(2, result[0].size());
        assertEquals("New opening hours from June", result[0].get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("demfd", result[0].get(0).getAsJsonObject().get("contentId").getAsString());
    }

    @Test
    public void revisitedAppHeadsRecent() throws Exception {
        load("@demo");
        load("@cafe");
        // The server's copy has changed since, so the revisit gets the whole app again.
        App demo = AppList.getInstance().getApp("demo");
        demo.setData(demo.getData().replace("1718000000", "1"));
        demo.save();
        Thread.sleep(2100); // past the 2 s in which a loaded app is reused without a request
        load("@demo");
        // Two @demo requests, from the first load and the revisit; the @cafe request is filtered
        // out.
        assertEquals(2, Stubs.server.requests("app").stream().filter(b -> b.contains("@demo")).count());
        // Although cafe was loaded later, the revisit puts demo first in the recent list.
        assertEquals("demo", AppList.getInstance().getRecent().get(0).getPublicId());
    }

    private static void load(String id) throws InterruptedException {
        List<App> loaded = new ArrayList<>();
        Server.getInstance().getApp(id, RuntimeEnvironment.getApplication(), (e, app) -> loaded.add(app));
        Stubs.await(() -> !loaded.isEmpty());
    }
}
