/*
 * Tests MainActivity's first screen: the configured app's content, a failed load with and without
 * an earlier copy, and a configured id that names another parent's app or nothing. A failed load
 * is caused by pointing Server.BASE_URL at a port nothing listens on. Dialogs are awaited through
 * Robolectric's ShadowAlertDialog.
 */
package com.cyvibex.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvibex.Stubs;
import com.cyvibex.core.fragments.DetailListFragment;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.CyvibexCore;
import com.cyvibex.core.model.Server;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final Stubs stubs = new Stubs();

    /**
     * setup runs create, start and resume but does not wait for the content to load.
     */
    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * ProgressDialog extends AlertDialog, so the loading spinner is excluded; otherwise the wait
     * would end before the error dialog appears.
     */
    private static AlertDialog awaitDialog() throws InterruptedException {
        Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Gives "" while the info text is hidden, so callers can wait for it to become non-empty.
     */
    private static String info(MainActivity main) {
        TextView info = main.findViewById(R.id.textViewInfo);
        return info.getVisibility() == View.VISIBLE ? info.getText().toString() : "";
    }

    /**
     * Port 0 makes the OS pick a free port, and the socket closes when the try block ends.
     * Requests to BASE_URL are then refused, while SERVER_APP_URL still points at the stub server.
     */
    private static void closeServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            Server.BASE_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/api/v1/";
        }
    }

    @Test
    public void showsConfiguredApp() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Stubs.await(() -> Stubs.content(main) != null);
        assertTrue(Stubs.content(main) instanceof DetailListFragment);
        assertEquals("Demo Town Hall", main.getToolbar().getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutInfoContainer).getVisibility());

        // Rotating keeps the screen as it is.
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity unless it handles the change itself;
        // assertSame checks that it was not recreated.
        controller.configurationChange(landscape);
        assertSame(main, controller.get());
        assertEquals("Demo Town Hall", main.getToolbar().getTitle().toString());
    }

    @Test
    public void loadErrorRetriesOnDialogButton() throws Exception {
        // Kept so the working URL can be restored before the retry.
        String url = Server.BASE_URL;
        closeServer();
        MainActivity main = main();
        AlertDialog dialog = awaitDialog();
        assertEquals(main.getString(R.string.dialog_button_retry), info(main));
        // Restored before the click so the retry reaches the stub server and the content loads.
        Server.BASE_URL = url;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stubs.await(() -> Stubs.content(main) != null);
        assertTrue(Stubs.content(main) instanceof DetailListFragment);
    }

    @Test
    public void loadErrorShowsOfflineCopy() throws Exception {
        // This first load gives the app a copy of the demo app to fall back on once the server is
        // unreachable.
        MainActivity first = main();
        Stubs.await(() -> Stubs.content(first) != null);
        closeServer();
        Thread.sleep(2100); // past the 2 s in which a loaded app is reused without a request
        MainActivity main = main();
        AlertDialog dialog = awaitDialog();
        // The content still comes from the earlier copy while the error dialog is up; its negative
        // button offers offline browsing.
        Stubs.await(() -> Stubs.content(main) != null);
        assertTrue(Stubs.content(main) instanceof DetailListFragment);
        assertEquals("Demo Town Hall", main.getToolbar().getTitle().toString());
        assertEquals(main.getString(R.string.dialog_browse_offline),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void appOfOtherParentOrMissingShowsInfoAndDialog() throws Exception {
        // The rule left the core uninitialized, so it is initialized here to give Config an
        // instance to change before the activity starts.
        CyvibexCore.initialize(RuntimeEnvironment.getApplication());
        Config.getInstance().setPublicId("sports");
        MainActivity main = main();
        AlertDialog dialog = awaitDialog();
        assertEquals(main.getString(R.string.dialog_app_not_parent), info(main));
        // For another parent's app, the positive button opens it in a browser as SERVER_APP_URL
        // plus "@" and the id.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse(Server.SERVER_APP_URL + "@sports"), browse.getData());

        // The stub server has no such id, so the same not-exists message appears in the info text
        // and in the dialog.
        Config.getInstance().setPublicId("nope");
        MainActivity missing = main();
        Stubs.await(() -> !info(missing).isEmpty());
        assertEquals(main.getString(R.string.dialog_content_not_exists), info(missing));
        assertEquals(info(missing), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
