/*
 * Robolectric tests of the splash screen. It shows its logos, loads the app "demo" from the
 * server, and starts MainActivity only once the load has finished and two seconds have passed.
 * When loading is slower than that, it shows a progress dialog and waits. The second test points
 * Server.BASE_URL at a local socket that never answers, which keeps the load pending.
 */
package com.cyvibex.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import com.cyvibex.Stubs;
import com.cyvibex.core.model.AppList;
import com.cyvibex.core.model.Server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Rule
    public final Stubs stubs = new Stubs();

    @Test
    public void showsLogosLoadsAppThenMainAfterTwoSeconds() throws Exception {
        // setup takes the activity through create, start and resume before its views are checked.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imageViewMainLogo).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imageViewSponsorLogo).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.imageViewSponsorBig).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.imageViewLogo).getVisibility());

        // The load runs in the background, so the test polls the AppList singleton until the app
        // has arrived.
        Stubs.await(() -> AppList.getInstance().getApp("demo") != null);
        // The request body names the app as "@demo" even though it is looked up as "demo".
        assertTrue(Stubs.server.requests("app").get(0).contains("\"id\":\"@demo\""));
        // Main-looper time advances 1900 ms here and 200 more below, to 2100 ms, which brackets
        // the two-second point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The no-history flag is read from the manifest entry, so Back from the main screen does
        // not return to the splash.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Back on the main screen does not return to it.
        assertTrue((splash.getPackageManager().getActivityInfo(splash.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
    }

    @Test
    public void slowLoadKeepsSplashWithProgressUntilLoaded() throws Exception {
        // A server that takes the connection but never answers until it is closed.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Port 0 picks a free port and the backlog is 5; the system accepts the connection into
        // the backlog while nothing reads it, so the app's request hangs. BASE_URL is a static
        // field, so the app's requests go here.
        Server.BASE_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/api/v1/";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 2100 ms is past the two seconds, yet nothing has been started because the load is still
        // pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The progress dialog is kept so that the test can later check that it was dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Closing the socket ends the pending connection, after which the splash still goes on to
        // the main screen and hides the progress.
        silent.close();
        // A one-element array lets the lambda store the intent it found, because a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        Stubs.await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertFalse(progress.isShowing());
    }
}
