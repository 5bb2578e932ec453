/*
 * Sets up the options menu for one App's detail screen and runs the item the user picks.
 * configureMenu shows or hides the favorite items from Config and the app's favorite flag, and
 * removes the email, phone and map items when the app has no such data. onOptionsItemSelected
 * either flips the favorite flag, saves the app and calls configureMenu again on the same Menu, or
 * starts an email, dial, map, contact or share Intent through the given Activity. Neither method
 * keeps any state between calls.
 */
package com.cyvibex.core.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;
import com.cyvibex.core.R;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.Server;

public class AppUI {

    /**
     * The two favorite items are only hidden and never removed, so a later call after a toggle can
     * still find and flip them.
     */
    static public void configureMenu(Menu menu, App appInfo) {
        if (Config.getInstance().hasMenu()) {
            //Option for disabling add to favorites
            if (!Config.getInstance().canBeFavorite()) {
                menu.findItem(R.id.action_add_favorites).setVisible(false);
                menu.findItem(R.id.action_remove_favorites).setVisible(false);
            } else {
                menu.findItem(R.id.action_add_favorites).setVisible(true);
                menu.findItem(R.id.action_remove_favorites).setVisible(true);
                // Only one of add/remove applies to the current favorite state
                if (appInfo.isFavorite()) {
                    menu.findItem(R.id.action_add_favorites).setVisible(false);
                } else {
                    menu.findItem(R.id.action_remove_favorites).setVisible(false);
                }
            }
        } else {
            menu.findItem(R.id.action_add_favorites).setVisible(false);
            menu.findItem(R.id.action_remove_favorites).setVisible(false);
        }

        // The JSON accessors can hand back the text "null" for a JSON null, so that text counts as
        // no email, just like an empty string.
        if (appInfo.getEmail().isEmpty() || appInfo.getEmail().equals("null"))
            menu.removeItem(R.id.action_email);

        if (appInfo.getPhone().isEmpty() || appInfo.getPhone().equals("null"))
            menu.removeItem(R.id.action_phone);

        // getLatLng returns null when the first address has no usable geolocation, so the map item
        // only stays when a pin can be built.
        if (appInfo.getLatLng() == null)
            menu.removeItem(R.id.action_map);
    }

    /**
     * Returns true when an Intent was started, and false for the favorite toggles and for any id
     * it does not handle. Sharing calls contentId.isEmpty(), so contentId must not be null.
     */
    static public boolean onOptionsItemSelected(Activity activity, Menu menu, MenuItem item, App appInfo, String contentId) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_add_favorites) {
            // Each of setFavorite and save is needed: the flag updates the in-memory App, and save
            // persists it through AppList before the menu is rebuilt.
            appInfo.setFavorite(true);
            appInfo.save();
            configureMenu(menu, appInfo);
            return false;
        } else if (itemId == R.id.action_remove_favorites) {
            appInfo.setFavorite(false);
            appInfo.save();
            configureMenu(menu, appInfo);
            return false;
        } else if (itemId == R.id.action_email) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // EXTRA_EMAIL takes an array of recipient addresses, so the single address is wrapped
            // in a one-element array.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ appInfo.getEmail() });
            activity.startActivity(emailIntent);
            return true;
        } else if (itemId == R.id.action_phone) {
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + appInfo.getPhone()));
            activity.startActivity(phoneIntent);
            return true;
        } else if (itemId == R.id.action_map) {
            LatLng coords = appInfo.getLatLng();
            // Example: lat 40.4, lon -3.7 and title "Shop" give "geo:40.4,-3.7?q=40.4,-3.7(Shop)",
            // where the q part places and labels a pin.
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + coords.latitude + "," +
                    coords.longitude + "?q=" + coords.latitude + "," + coords.longitude + "(" + appInfo.getTitle() + ")"));
            activity.startActivity(mapIntent);
            return true;
        } else if (itemId == R.id.action_contact) {
                Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
                addContactIntent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, appInfo.getTitle());

                // Phone and email use the same empty or "null" test as configureMenu. The address
                // is only checked for empty, because getAddress builds its own text.
                if (!appInfo.getPhone().isEmpty() && !appInfo.getPhone().equals("null"))
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, appInfo.getPhone());

                if (!appInfo.getEmail().isEmpty() && !appInfo.getEmail().equals("null"))
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, appInfo.getEmail());

                if (!appInfo.getAddress().isEmpty())
                    addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, appInfo.getAddress());

                activity.startActivityForResult(addContactIntent, 0);
                return true;
        } else if (itemId == R.id.action_share) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");

            String contentIdShare = "";
            // A specific content id gets a "-" prefix, and an empty id or the default one falls
            // back to "@" plus the app id. For example, "abc" gives "-abc" and a default id with
            // app id 42 gives "@42".
            if (!contentId.isEmpty() && !contentId.equals(appInfo.getDefaultContentId()))
                contentIdShare = "-" + contentId;
            else
                contentIdShare = "@" + appInfo.getId();

            if (!contentIdShare.startsWith("http://", 1) && !contentIdShare.startsWith("https://", 1))
                contentIdShare = Server.SERVER_APP_URL + contentIdShare;
            else
                contentIdShare = contentIdShare.substring(1);

            shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.core_share_message) + " " + contentIdShare);

            // Wrapping in a chooser makes the user pick the target app every time.
            shareIntent = Intent.createChooser(shareIntent, activity.getString(R.string.core_share_with));
            activity.startActivity(shareIntent);
            return true;
        }
        return false;
    }
}
