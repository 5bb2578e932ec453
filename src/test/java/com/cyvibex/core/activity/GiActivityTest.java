/*
 * Robolectric tests of GiActivity, which hands an owner id to the incidences module and opens its
 * IncidenceActivity. setUp first opens the demo app, initialises the Push singleton and puts the
 * app into DataHolder. The tests check the values the module receives (main colour, default radius
 * and the context it keeps), that a recreated activity does not finish, and that an unknown owner
 * produces an error dialog which closes the activity.
 */
package com.cyvibex.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;

import com.belrenia.core.activities.IncidenceActivity;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;
import com.cyvibex.Stubs;
import com.cyvibex.core.base.DataHolder;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.Push;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GiActivityTest {
    private App mApp;

    @Rule
    public final Stubs stubs = new Stubs();

    @Before
    public void setUp() throws Exception {
        // Opening the app fills the AppList singleton, which the next lines read.
        AppActivity app = Stubs.openApp("@demo");
        Push.initInstance(app, Config.getInstance());
        mApp = AppList.getInstance().getApp("@demo");
        DataHolder.setData(mApp);
    }

    private GiActivity open(String owner) throws Exception {
        // Only the owner id is passed; everything else comes from the state prepared in setUp.
        Intent intent = new Intent().putExtra(GiActivity.OWNER_ID, owner);
        return Robolectric.buildActivity(GiActivity.class, intent).setup().get();
    }

    @Test
    public void defaultsOpenIncidences() throws Exception {
        GiActivity gi = open("owner1");
        Intent[] next = new Intent[1];
        // IncidenceActivity is started asynchronously, so the test polls until it appears.
        Stubs.await(() -> (next[0] = shadowOf(gi).getNextStartedActivity()) != null);
        assertEquals(IncidenceActivity.class.getName(), next[0].getComponent().getClassName());
        // The module's main colour is taken from the app's logo average colour, parsed as a colour
        // string.
        assertEquals(Color.parseColor(mApp.getLogoAverageColor()), Server.getInstance().getConfig().getMainColor());
        // The module's default radius is expected to be 5000.
        assertEquals(5000, Preferences.getInstance().getDefaults().getRadius());
        // Back from the incidences does not return to it.
        assertTrue((gi.getPackageManager().getActivityInfo(gi.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
        // The module keeps the application, not the activity.
        Field context = Preferences.class.getDeclaredField("sContext");
        // sContext is a private static field of the module, read through reflection.
        context.setAccessible(true);
        // assertSame shows that the stored context is the application's, so the module holds no
        // reference to the activity.
        assertSame(gi.getApplicationContext(), context.get(null));
    }

    @Test
    public void recreatedActivityKeepsItsOwner() throws Exception {
        // recreate simulates a configuration change; the new instance must not finish, so it still
        // has its owner.
        ActivityController<GiActivity> controller = Robolectric.buildActivity(GiActivity.class,
                new Intent().putExtra(GiActivity.OWNER_ID, "owner1")).setup();
        assertFalse(controller.recreate().get().isFinishing());
    }

    @Test
    public void unknownOwnerShowsErrorThatCloses() throws Exception {
        // The latest dialog is recorded first, so that the wait below notices when a new one
        // replaces it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        GiActivity gi = open("nobody");
        Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the error dialog finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stubs.await(gi::isFinishing);
        assertTrue(gi.isFinishing());
        // No activity is started for an unknown owner.
        assertEquals(null, shadowOf(gi).getNextStartedActivity());
    }
}
