package com.cyvibex.adhoc;

import static com.cyvibex.adhoc.MainScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.cyvibex.Stubs;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.activity.GiActivity;
import com.cyvibex.core.base.DataHolder;
import com.cyvibex.core.fragments.AppFragment;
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
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    @Rule
    public final Stubs stubs = new Stubs();

    private static List<String> items(MainActivity main) {
        Menu menu = menu(main);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == R.id.menu_main) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    @Test
    public void menuListsScreensAndOpensGi() throws Exception {
        MainActivity main = start();
        assertEquals(Arrays.asList("Home", "Search", "Near me", "Favorites", "Recent", "Scan a QR code",
                "Report an incidence"), items(main));

        click(main, R.id.menu_gi);
        Intent gi = shadowOf(main).getNextStartedActivity();
        assertEquals(GiActivity.class.getName(), gi.getComponent().getClassName());
        assertEquals("owner1", gi.getStringExtra(GiActivity.OWNER_ID));
        assertEquals("demo", ((App) DataHolder.getData()).getPublicId());
    }

    @Test
    public void configDropsItemsAndPicksFirstScreen() throws Exception {
        // Position 2 counts the shown items: Favorites once Search is hidden.
        MainActivity main = start("hideSearchButton", "true", "hideQrButton", "true", "giOwner", "",
                "defaultMenuItemPosition", "2");
        assertEquals(Arrays.asList("Home", "Near me", "Favorites", "Recent"), items(main));
        assertEquals("Favorites", main.getToolbar().getTitle());

        main = start("menu", "false");
        assertTrue(items(main).isEmpty());
        assertTrue(screen(main) instanceof AppFragment);
    }

    @Test
    public void actionContentsOpenTheirScreens() throws Exception {
        MainActivity main = start();
        String[][] commands = {{"demacof", "Favorites"}, {"demacor", "Recent"}, {"demacosc", "Search"},
                {"demacosm", "Near me"}, {"demacoqr", null}, {"demacom", null}};
        for (String[] command : commands) {
            ((AppFragment) screen(main)).goToContent("-" + command[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (command[1] != null) {
                assertEquals(command[0], command[1], main.getToolbar().getTitle());
                main.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals(SCAN, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertTrue(main.getToolbar().isOverflowMenuShowing());
    }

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
        Intent app = scan(main, "https://www.showcase.example/@cafe");
        assertEquals(AppActivity.class.getName(), app.getComponent().getClassName());
        assertEquals("@cafe", app.getStringExtra(AppActivity.APP_PUBLIC_ID));
    }

    @Test
    public void scanRedirectsAndFailures() throws Exception {
        MainActivity main = start();
        click(main, R.id.menu_scan);
        Intent view = scan(main, "https://go.showcase.example/abc");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://go.showcase.example/abc", view.getDataString());

        assertNull(scan(main, "https://elsewhere.example/@cafe"));
        assertEquals(text(R.string.scan_not_valid), dialog());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(main, R.id.menu_scan);
        assertEquals(text(R.string.scan_no_app), dialog());
    }
}
