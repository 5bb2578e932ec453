/*
 * Tests the main menu panel that the toolbar's menu action opens: its items, colours and
 * placement, how shipped config keys passed to start change them, and which screen is shown first.
 * Also checks action content ids that open screens or the scanner, the home button unwinding the
 * back stack, and how a QR scan result is turned into an intent. Each start reconfigures Config
 * and relaunches MainActivity through MainScreens.
 */
package com.cyvibex.adhoc;

import static com.cyvibex.adhoc.MainScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvibex.Stubs;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.activity.GiActivity;
import com.cyvibex.core.base.DataHolder;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.fragments.DetailListFragment;
import com.cyvibex.core.model.App;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Action of the scanner intent the app starts for a result; the scanned text comes back in the
     * "SCAN_RESULT" extra.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    @Rule
    public final Stubs stubs = new Stubs();

    /**
     * Only Button children are collected, so a trailing brand image is never listed.
     */
    private static List<String> items(MainActivity main) {
        ViewGroup panel = panel(main);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i) instanceof Button) {
                titles.add(((Button) panel.getChildAt(i)).getText().toString());
            }
        }
        return titles;
    }

    private static FrameLayout.LayoutParams place(MainActivity main) {
        return (FrameLayout.LayoutParams) panel(main).getLayoutParams();
    }

    @Test
    public void menuPanelListsScreensAndOpensThem() throws Exception {
        // Settings are key, value pairs written into the config before the activity starts.
        MainActivity main = start("menuTextColor", "#FFEEDD", "menuButtonBackgroundColor", "#112233", "giDrawable", "ic_silhouette");
        ViewGroup panel = panel(main);
        assertEquals(View.GONE, panel.getVisibility());
        menu(main).performIdentifierAction(R.id.menu_main, 0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // By default the panel sits on the left edge at full height.
        assertEquals(Gravity.LEFT, place(main).gravity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, place(main).height);
        assertEquals(Arrays.asList("Home", "Search", "Near me", "Favorites", "Recent", "Scan a QR code",
                "Report an incidence"), items(main));
        Button favorites = panel.findViewById(R.id.menu_favorites);
        assertEquals(0xFFFFEEDD, favorites.getCurrentTextColor());
        assertEquals(0xFF112233, ((ColorDrawable) favorites.getBackground()).getColor());
        // Only the item the giDrawable setting applies to gets a left drawable; other items have
        // none.
        assertNull(favorites.getCompoundDrawables()[0]);
        assertNotNull(((Button) panel.findViewById(R.id.menu_gi)).getCompoundDrawables()[0]);
        // Without showPoweredByMenu, the last child is a menu button, not a brand image.
        assertTrue(panel.getChildAt(panel.getChildCount() - 1) instanceof Button);

        favorites.performClick();
        Stubs.await(() -> screen(main).isResumed());
        assertEquals("Favorites", main.getToolbar().getTitle());
        assertEquals(View.GONE, panel.getVisibility());
        menu(main).performIdentifierAction(R.id.menu_main, 0);
        // Back with the panel open only closes the panel and leaves the Favorites screen shown.
        main.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(screen(main) instanceof AppsListFragment);

        click(main, R.id.menu_gi);
        Intent gi = shadowOf(main).getNextStartedActivity();
        assertEquals(GiActivity.class.getName(), gi.getComponent().getClassName());
        // The app itself is handed over through DataHolder, not the intent; only the owner id
        // travels as an extra.
        assertEquals("owner1", gi.getStringExtra(GiActivity.OWNER_ID));
        assertEquals("demo", ((App) DataHolder.getData()).getPublicId());
    }

    @Test
    public void configDropsItemsAndPicksFirstScreen() throws Exception {
        // Position 2 counts the shown items: Favorites once Search is hidden.
        MainActivity main = start("hideSearchButton", "true", "hideQrButton", "true", "giOwner", "",
                "defaultMenuItemPosition", "2", "menuPosition", "bottom", "showPoweredByMenu", "true");
        // hideQrButton drops the scan item and the empty giOwner drops the incidence item, so
        // position 2 lands on Favorites.
        assertEquals(Arrays.asList("Home", "Near me", "Favorites", "Recent"), items(main));
        assertEquals("Favorites", main.getToolbar().getTitle());
        // At the bottom, the panel spans the full width instead of the full height.
        assertEquals(Gravity.BOTTOM, place(main).gravity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, place(main).width);
        View brand = panel(main).getChildAt(panel(main).getChildCount() - 1);
        assertTrue(brand instanceof ImageView);
        // The brand image from showPoweredByMenu is added last and has no click action.
        assertFalse(brand.hasOnClickListeners());

        // With the menu off there are no items and no toolbar action, and the first screen is the
        // app content itself.
        main = start("menu", "false");
        assertTrue(items(main).isEmpty());
        assertNull(menu(main).findItem(R.id.menu_main));
        assertTrue(screen(main) instanceof AppFragment);
    }

    @Test
    public void actionContentsOpenTheirScreens() throws Exception {
        MainActivity main = start();
        // Each pair is an action content id and the toolbar title it should give; null marks ids
        // that start the scanner or open the menu instead of a screen.
        String[][] commands = {{"demacof", "Favorites"}, {"demacor", "Recent"}, {"demacosc", "Search"},
                {"demacosm", "Near me"}, {"demacoqr", null}, {"demacom", null}};
        for (String[] command : commands) {
            ((AppFragment) screen(main)).goToContent("-" + command[0]);
            // idleFor advances the paused looper's clock by 200 ms, so work posted with a delay
            // also runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (command[1] != null) {
                assertEquals(command[0], command[1], main.getToolbar().getTitle());
                // Back returns to the app content before the next id is tried.
                main.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // The demacoqr id started the scanner, and the demacom id left the panel open.
        assertEquals(SCAN, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertEquals(View.VISIBLE, panel(main).getVisibility());
    }

    @Test
    public void homeButtonBringsBackTheRootContent() throws Exception {
        MainActivity main = start("tintHomeDrawable", "true");
        Drawable home = main.getToolbar().getNavigationIcon();
        // tintHomeDrawable gives the navigation icon a white SRC_IN filter.
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), home.getColorFilter());
        AppFragment app = screen(main);
        app.goToContent("-demtf");
        shadowOf(Looper.getMainLooper()).idle();
        app.goToContent("-demim");
        shadowOf(Looper.getMainLooper()).idle();
        // Each goToContent pushes one back stack entry.
        assertEquals(2, main.getFragmentManager().getBackStackEntryCount());

        // Home pops every entry at once, back to the root list content.
        shadowOf(main).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        assertTrue(Stubs.content(main) instanceof DetailListFragment);
    }

    /**
     * Drains the intents already started, so the one returned is caused by this result; null means
     * nothing was started.
     */
    private static Intent scan(MainActivity main, String result) {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        shadowOf(main).receiveResult(new Intent(SCAN), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", result));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void scannedAddressOpensApp() throws Exception {
        MainActivity main = start();
        click(main, R.id.menu_scan);
        assertEquals(SCAN, shadowOf(main).peekNextStartedActivityForResult().intent.getAction());
        // An address whose path is "@" plus an id opens that app in AppActivity.
        Intent app = scan(main, "https://www.showcase.example/@cafe");
        assertEquals(AppActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("@cafe", app.getStringExtra(AppActivity.APP_PUBLIC_ID));
    }

    @Test
    public void scanRedirectsAndFailures() throws Exception {
        MainActivity main = start();
        click(main, R.id.menu_scan);
        // A short-link address is passed on unchanged in a view intent.
        Intent view = scan(main, "https://go.showcase.example/abc");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://go.showcase.example/abc", view.getDataString());

        // An address on another host starts nothing and shows the not-valid message.
        assertNull(scan(main, "https://elsewhere.example/@cafe"));
        assertEquals(text(R.string.scan_not_valid), dialog());

        // Robolectric then fails to start intents that no activity resolves, so starting the
        // scanner fails and the no-app message is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(main, R.id.menu_scan);
        assertEquals(text(R.string.scan_no_app), dialog());
    }
}
