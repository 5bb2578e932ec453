/*
 * Checks the toolbar menu of an opened app: toggling favourites, the intents started by the
 * contact and share items, and items dropped when the app lacks data. The menu helper waits until
 * the share item exists before anything is clicked. Tests click items through the Robolectric
 * shadow and read the next started intent each time.
 */
package com.cyvibex.core.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Menu;

import com.cyvibex.Stubs;
import com.cyvibex.core.R;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.model.AppList;
import com.cyvibex.core.model.Server;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppUITest {

    @Rule
    public final Stubs stubs = new Stubs();

    private static Menu menu(AppActivity activity) throws InterruptedException {
        // The menu is filled after opening, so the helper polls for the share item instead of
        // reading the menu at once.
        Stubs.await(() -> activity.getToolbar().getMenu().findItem(R.id.action_share) != null);
        return activity.getToolbar().getMenu();
    }

    @Test
    public void favoriteAddAndRemove() throws Exception {
        AppActivity activity = Stubs.openApp("@demo");
        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.action_add_favorites).isVisible());
        assertFalse(menu.findItem(R.id.action_remove_favorites).isVisible());
        // Adding makes the app the first favourite and switches the visible item to remove.
        // Removing empties the list and switches it back.
        shadowOf(activity).clickMenuItem(R.id.action_add_favorites);
        assertEquals("demo", AppList.getInstance().getFavorites().get(0).getPublicId());
        assertTrue(menu.findItem(R.id.action_remove_favorites).isVisible());
        assertFalse(menu.findItem(R.id.action_add_favorites).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_remove_favorites);
        assertTrue(AppList.getInstance().getFavorites().isEmpty());
        assertTrue(menu.findItem(R.id.action_add_favorites).isVisible());
    }

    @Test
    public void menuStartsIntents() throws Exception {
        AppActivity activity = Stubs.openApp("@demo");
        menu(activity);
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.action_email);
        Intent email = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"info@demo.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        shadow.clickMenuItem(R.id.action_phone);
        assertEquals(Uri.parse("tel:+34910000001"), shadow.getNextStartedActivity().getData());
        shadow.clickMenuItem(R.id.action_map);
        // The geo URI puts the app's coordinates both in the position and in the query, followed
        // by its name in parentheses.
        assertEquals(Uri.parse("geo:40.4155,-3.7074?q=40.4155,-3.7074(Demo Town Hall)"), shadow.getNextStartedActivity().getData());
        shadow.clickMenuItem(R.id.action_contact);
        // The contact item starts an insert prefilled with name, phone and email.
        Intent contact = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Demo Town Hall", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+34910000001", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("info@demo.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        shadow.clickMenuItem(R.id.action_share);
        // Share also goes through a wrapping intent. Its text must end with a space and the app's
        // public link, Server.SERVER_APP_URL followed by "@demo".
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + Server.SERVER_APP_URL + "@demo"));
    }

    @Test
    public void menuDropsWhatTheAppLacks() throws Exception {
        Menu menu = menu(Stubs.openApp("@cafe")); // a phone, no email
        // A missing email takes the item out of the menu entirely, so findItem returns null
        // instead of a hidden item.
        assertNull(menu.findItem(R.id.action_email));
        assertNotNull(menu.findItem(R.id.action_phone));
    }
}
