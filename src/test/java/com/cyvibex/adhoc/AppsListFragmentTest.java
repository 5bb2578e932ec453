/*
 * Robolectric tests of the Favorites and Recent list screens that MainActivity's menu opens, each
 * run against the stub server the Stubs rule starts. MainScreens drives the app: start launches
 * MainActivity and keeps its controller, click picks a menu item, and rows reads the list titles.
 * Favorites are changed by saving the App model directly, and the screen must follow that change,
 * even across a pause and resume.
 */
package com.cyvibex.adhoc;

import static com.cyvibex.adhoc.MainScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.cyvibex.Stubs;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsListFragmentTest {

    @Rule
    public final Stubs stubs = new Stubs();

    @Test
    public void favoritesFollowChangesAndOpenApp() throws Exception {
        MainActivity main = start();
        click(main, R.id.menu_favorites);
        assertEquals("Favorites", main.getToolbar().getTitle());
        assertTrue(rows(screen(main)).isEmpty());

        App demo = AppList.getInstance().getApp("demo");
        demo.setFavorite(true);
        demo.save();
        assertEquals(Collections.singletonList("Demo Town Hall"), rows(screen(main)));

        // Tapping a row starts AppActivity for that app rather than showing it in place, with the
        // public id prefixed by "@".
        shadowOf(list(screen(main))).performItemClick(0);
        assertEquals("@demo", shadowOf(main).getNextStartedActivity().getStringExtra(AppActivity.APP_PUBLIC_ID));

        // Removed on its app screen while this one is paused: gone when it shows again.
        controller.pause();
        demo.setFavorite(false);
        demo.save();
        controller.resume();
        assertTrue(rows(screen(main)).isEmpty());
    }

    @Test
    public void recentNewestFirstAndCleared() throws Exception {
        MainActivity main = start();
        Stubs.openApp("@cafe");
        click(main, R.id.menu_recent);
        // Newest first: the cafe app was opened last; the demo app became recent when start loaded
        // it as the configured app.
        assertEquals(Arrays.asList("Café del Sol", "Demo Town Hall"), rows(screen(main)));

        menu(main).performIdentifierAction(R.id.action_clear_recent, 0);
        assertTrue(rows(screen(main)).isEmpty());
        assertTrue(AppList.getInstance().getRecent().isEmpty());

        // After a restart, an app seen before the clear is recent again once it is loaded.
        Stubs.stop();
        Stubs.start();
        MainActivity restarted = start();
        click(restarted, R.id.menu_recent);
        assertEquals(Collections.singletonList("Demo Town Hall"), rows(screen(restarted)));
    }
}
