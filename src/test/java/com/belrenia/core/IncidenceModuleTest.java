/*
 * Robolectric tests of the incidence module, run against the stub server that the Stubs rule
 * provides. They drive the incidence list, detail, new-incidence and map-picker screens, and check
 * the Preferences and Incidences singletons those screens share. setUp empties the loaded
 * incidences, builds a plain host activity and waits for Core.init with owner1 to report back.
 * Helpers store ids, wait on asynchronous work with Stubs.await, collect local broadcasts, find
 * dialogs opened after a given one, and reach into the stub server's stored data so that a test
 * can change what the server answers after the app has loaded its list.
 */
package com.belrenia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrenia.core.activities.IncidenceActivity;
import com.belrenia.core.activities.IncidenceDetailActivity;
import com.belrenia.core.activities.IncidenceMapActivity;
import com.belrenia.core.activities.NewIncidenceActivity;
import com.belrenia.core.model.Config;
import com.belrenia.core.model.Core;
import com.belrenia.core.model.Defaults;
import com.belrenia.core.model.Incidences;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;
import com.belrenia.core.model.tools.Tools;
import com.cyvibex.Stubs;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IncidenceModuleTest {
    private Activity mHost;
    /**
     * This is the same Preferences singleton the screens read, so ids added here are exactly what
     * the screens load.
     */
    private final Preferences mPrefs = Preferences.getInstance();

    @Rule
    public final Stubs stubs = new Stubs();

    @Before
    public void setUp() throws Exception {
        // Incidences is a singleton, so emptying it first keeps one test's loaded list from
        // reaching the next test.
        Incidences.getInstance().setIncidences(new JsonArray());
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-slot array lets the lambda record the callback's answer. It stays null until init
        // answers, and the wait ends on any answer, whether success or failure.
        Boolean[] ok = new Boolean[1];
        Core.init(mHost, new Config("owner1", 0xff3366cc, ""), (e, r) -> ok[0] = r);
        Stubs.await(() -> ok[0] != null);
    }

    /**
     * Stores the ids, then fetches. The wait is fixed at two loaded incidences, so stored and
     * archived ids together must name two incidences the server knows; load() with no arguments
     * relies on ids stored earlier.
     */
    private void load(String... ids) throws Exception {
        for (String id : ids) {
            mPrefs.addIncidenceIdentifier(id);
        }
        Server.getInstance().getIncidencesAsync();
        Stubs.await(() -> Incidences.getInstance().count() == 2);
    }

    private List<String> listen(String... actions) {
        // The receiver is registered on the host and never unregistered, so this list keeps
        // recording the named actions for the rest of the test.
        List<String> got = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(mHost).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, filter);
        return got;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Ends only when the newest dialog differs from the one passed in. Callers therefore capture
     * the current newest dialog before the click that opens a new one.
     */
    private static AlertDialog awaitDialog(AlertDialog before) throws Exception {
        Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog longPress(ListView list, int row) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The row's context menu is read back as the newest AlertDialog.
        list.getChildAt(row).showContextMenu();
        return awaitDialog(before);
    }

    private static GoogleMap map(Activity activity) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Ready means the map exists and its camera has left latitude 0, that is, the activity has
        // already centred it, so camera checks read the screen's own position.
        Stubs.await(() -> map[0] != null && map[0].getCameraPosition().target.latitude != 0);
        return map[0];
    }

    /** An incidence of owner1 as the stub server keeps it. */
    private static JsonObject storedIncidence(int index) throws Exception {
        // The stub keeps its data in a private field, read here by reflection. The returned object
        // is the stored one, so adding or removing a property changes the server's next answer.
        Field owners = StubServer.class.getDeclaredField("mOwners");
        owners.setAccessible(true);
        return ((JsonObject) owners.get(Stubs.server)).getAsJsonObject("owner1").getAsJsonArray("incidences")
                .get(index).getAsJsonObject();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void listShowsStoredIncidencesAndOpensDetail() throws Exception {
        // Two stored ids give two rows in the order they were stored; the second row shows id "#2"
        // and state Closed.
        mPrefs.addIncidenceIdentifier("inc1001");
        mPrefs.addIncidenceIdentifier("inc1002");
        IncidenceActivity activity = Robolectric.buildActivity(IncidenceActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        Stubs.await(() -> list.getChildCount() == 2);
        assertEquals("Pothole", text(list.getChildAt(0), R.id.textViewType));
        assertEquals("#2", text(list.getChildAt(1), R.id.textViewId));
        assertEquals("Closed", text(list.getChildAt(1), R.id.textViewState));

        // A click on row 1 starts the detail screen with 1 as the INCIDENCE extra, the row's
        // position in the loaded list.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(IncidenceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra(IncidenceDetailActivity.INCIDENCE, -1));
    }

    @Test
    public void deleteAllShowsEmptyStateThenDeleteOne() throws Exception {
        mPrefs.addIncidenceIdentifier("inc1001");
        mPrefs.addIncidenceIdentifier("inc1002");
        ActivityController<IncidenceActivity> controller = Robolectric.buildActivity(IncidenceActivity.class).setup();
        IncidenceActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listView);
        View empty = activity.findViewById(R.id.textViewNoIncidences);
        Stubs.await(() -> list.getChildCount() == 2);

        AlertDialog menu = longPress(list, 0);
        // The menu has two entries. Item 1 deletes everything after a confirm dialog; item 0, used
        // later, deletes just the pressed row.
        assertEquals(2, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(1);
        AlertDialog confirm = awaitDialog(menu);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stubs.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, list.getChildCount());
        // Deleting everything also empties the stored ids. The empty-state view then works as a
        // shortcut to the new-incidence screen.
        assertTrue(mPrefs.getIncidencesIdentifiers().isEmpty());
        empty.performClick();
        assertEquals(NewIncidenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        mPrefs.addIncidenceIdentifier("inc1001");
        mPrefs.addIncidenceIdentifier("inc1002");
        // Pausing and resuming makes the screen fetch again, now from the re-added ids.
        controller.pause().resume();
        Stubs.await(() -> list.getChildCount() == 2);
        shadowOf(longPress(list, 1)).clickOnItem(0);
        Stubs.await(() -> list.getChildCount() == 1);
        // Deleting row 1 removes inc1002 from the stored ids and leaves inc1001 as the only row.
        assertEquals(Arrays.asList("inc1001"), mPrefs.getIncidencesIdentifiers());
        assertEquals("Pothole", text(list.getChildAt(0), R.id.textViewType));
    }

    @Test
    public void refusedHashOffersRetry() throws Exception {
        mPrefs.addIncidenceIdentifier("inc1001");
        // With owner "nobody" the fetch fails and the retry button is shown instead of rows.
        Server.getInstance().configure(mHost, new Config("nobody", 0));
        IncidenceActivity activity = Robolectric.buildActivity(IncidenceActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        View retry = activity.findViewById(R.id.buttonRetry);
        Stubs.await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Switching back to owner1 and pressing retry loads the one stored id and hides the button
        // again.
        Server.getInstance().configure(mHost, new Config("owner1", 0));
        retry.performClick();
        Stubs.await(() -> list.getChildCount() == 1);
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void detailShowsIncidenceAndSendsReply() throws Exception {
        load("inc1001", "inc1002");
        IncidenceDetailActivity detail = Robolectric.buildActivity(IncidenceDetailActivity.class,
                new Intent().putExtra(IncidenceDetailActivity.INCIDENCE, 0)).setup().get();
        View root = detail.getWindow().getDecorView();
        assertEquals("Pothole", text(root, R.id.textViewType));
        assertEquals("In progress", text(root, R.id.textViewState));
        assertEquals("Luis Pérez", text(root, R.id.textViewName));
        assertEquals("Calle Mayor 5", text(root, R.id.textViewAddress));
        // Only the first photo button shows, and the photo's image is awaited in the image
        // loader's memory cache, whose keys begin with the photo URL.
        assertEquals(View.VISIBLE, root.findViewById(R.id.imageButton1).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.imageButton2).getVisibility());
        Stubs.await(() -> ImageLoader.getInstance().getMemoryCache().keys().stream()
                .anyMatch(k -> k.startsWith(Server.PHOTO_URL + "ph1001/")));
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().stream()
                .anyMatch(k -> k.startsWith(Server.PHOTO_URL + "ph1001/")));
        ViewGroup notes = detail.findViewById(R.id.linearLayoutPublicNotes);
        assertEquals("A crew will fix it this week.", text(notes.getChildAt(0), R.id.textViewNote));
        // The detail map's marker sits at the incidence's stored coordinates.
        LatLng marker = map(detail).getMarkers().get(0).getPosition();
        assertEquals(40.4160, marker.latitude, 1e-9);
        assertEquals(-3.7060, marker.longitude, 1e-9);

        ((EditText) detail.findViewById(R.id.editTextReply)).setText("Thanks!");
        detail.findViewById(R.id.buttonReply).performClick();
        // A sent reply shows as a second note and empties the field, and the request carries the
        // incidence's id.
        Stubs.await(() -> notes.getChildCount() == 2);
        assertEquals("Thanks!", text(notes.getChildAt(1), R.id.textViewNote));
        assertTrue(Stubs.server.requests("addNote").get(0).contains("\"id\":\"inc1001\""));
        assertEquals("", text(root, R.id.editTextReply));

        // A reply to an incidence without public notes shows the notes.
        Incidences.getInstance().get(0).getPublicNotes().clear();
        // A fresh screen is built, so it reads the emptied notes when it is created.
        IncidenceDetailActivity bare = Robolectric.buildActivity(IncidenceDetailActivity.class,
                new Intent().putExtra(IncidenceDetailActivity.INCIDENCE, 0)).setup().get();
        ViewGroup bareNotes = bare.findViewById(R.id.linearLayoutPublicNotes);
        assertEquals(View.GONE, bareNotes.getVisibility());
        ((EditText) bare.findViewById(R.id.editTextReply)).setText("Any news?");
        bare.findViewById(R.id.buttonReply).performClick();
        Stubs.await(() -> bareNotes.getChildCount() == 1);
        assertEquals(View.VISIBLE, bareNotes.getVisibility());
    }

    @Test
    public void replyErrorsAndClosedReplies() throws Exception {
        load("inc1001", "inc1002");
        IncidenceDetailActivity detail = Robolectric.buildActivity(IncidenceDetailActivity.class,
                new Intent().putExtra(IncidenceDetailActivity.INCIDENCE, 0)).setup().get();
        EditText reply = detail.findViewById(R.id.editTextReply);
        View form = detail.findViewById(R.id.layoutFormReply);
        // A blank reply ends in the reply-error dialog and leaves the button enabled for another
        // try.
        reply.setText(" ");
        detail.findViewById(R.id.buttonReply).performClick();
        AlertDialog error = awaitDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(detail.getString(R.string.incidence_reply_error), message(error));
        assertTrue(detail.findViewById(R.id.buttonReply).isEnabled());

        // A screen closed while its reply is sent is not told the outcome.
        List<String> got = listen(Server.SERVER_REPLY_ERROR);
        ActivityController<IncidenceDetailActivity> closing = Robolectric.buildActivity(IncidenceDetailActivity.class,
                new Intent().putExtra(IncidenceDetailActivity.INCIDENCE, 0)).setup();
        ((EditText) closing.get().findViewById(R.id.editTextReply)).setText(" ");
        closing.get().findViewById(R.id.buttonReply).performClick();
        // The dialog shown while sending is captured, so that any later dialog can be detected.
        AlertDialog sending = ShadowAlertDialog.getLatestAlertDialog();
        closing.pause().stop().destroy();
        Stubs.await(() -> got.size() == 1);
        // The error broadcast still arrives, yet no dialog newer than the sending one appears for
        // the destroyed screen.
        assertSame(sending, ShadowAlertDialog.getLatestAlertDialog());

        // The city closes replies after the list was loaded.
        storedIncidence(0).addProperty("publicUserCanRespond", false);
        reply.setText("Any news?");
        detail.findViewById(R.id.buttonReply).performClick();
        AlertDialog closed = awaitDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(detail.getString(R.string.incidence_reply_error_closed), message(closed));
        // After the refusal the reply form is hidden. The second incidence opens with no reply
        // form and with the no-photo image.
        assertEquals(View.GONE, form.getVisibility());

        IncidenceDetailActivity other = Robolectric.buildActivity(IncidenceDetailActivity.class,
                new Intent().putExtra(IncidenceDetailActivity.INCIDENCE, 1)).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.layoutFormReply).getVisibility());
        assertEquals(View.VISIBLE, other.findViewById(R.id.imageViewNoPhoto).getVisibility());
    }

    @Test
    public void incidenceAndDefaultsWithoutLocation() throws Exception {
        // The geolocation is removed before loading, so the app never receives it. Empty defaults
        // then give the map no fallback position.
        storedIncidence(1).getAsJsonObject("address").remove("geolocation");
        load("inc1001", "inc1002");
        mPrefs.setDefaults(new Defaults(new JsonObject()));
        IncidenceDetailActivity detail = Robolectric.buildActivity(IncidenceDetailActivity.class,
                new Intent().putExtra(IncidenceDetailActivity.INCIDENCE, 1)).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.imageViewNoMap).getVisibility());
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) detail.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // This waits only for the map itself, since the helper's wait on the camera leaving
        // latitude 0 is not expected to end here.
        Stubs.await(() -> map[0] != null);
        assertEquals(0, map[0].getMarkers().size());
    }

    @Test
    public void newIncidenceIsCreatedWithPhotos() throws Exception {
        NewIncidenceActivity activity = Robolectric.buildActivity(NewIncidenceActivity.class).setup().get();
        Spinner types = activity.findViewById(R.id.spinnerType);
        // Types come from the server, so the adapter is awaited. Item 2, Litter, is later sent as
        // type t3.
        Stubs.await(() -> types.getAdapter() != null);
        assertEquals("Litter", types.getAdapter().getItem(2));
        types.setSelection(2);

        activity.findViewById(R.id.buttonLocation).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(IncidenceMapActivity.class.getName(), pick.getComponent().getClassName());
        // The picker's result is delivered directly, so the map screen never runs here.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra(IncidenceMapActivity.CURRENT_LATITUDE, 40.42).putExtra(IncidenceMapActivity.CURRENT_LONGITUDE, -3.7));
        // Three small JPEG files are written and returned as photo picks; after the third, the
        // photo button is disabled.
        for (int i = 0; i < 3; i++) {
            File file = new File(activity.getCacheDir(), "photo" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            activity.findViewById(R.id.buttonPhoto).performClick();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(file)));
        }
        assertFalse(activity.findViewById(R.id.buttonPhoto).isEnabled());
        ((EditText) activity.findViewById(R.id.editTextNotes)).setText("Bins full");
        ((EditText) activity.findViewById(R.id.editTextName)).setText("Ana");

        activity.findViewById(R.id.buttonSend).performClick();
        // The progress dialog is taken right after sending and checked once the activity finishes:
        // its progress ends equal to its max of 160.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Stubs.await(activity::isFinishing);
        assertEquals(160, progress.getProgress());
        assertEquals(160, progress.getMax());
        String create = Stubs.server.requests("create").get(0);
        assertTrue(create.contains("\"type\":\"t3\"") && create.contains("Bins full") && create.contains("Ana")
                && create.contains("\"lat\":40.42"));
        // After one create request with the form's fields, one addPhoto request is sent per photo,
        // and the new id is stored.
        assertEquals(3, Stubs.server.requests("addPhoto").size());
        List<String> ids = mPrefs.getIncidencesIdentifiers();
        assertEquals(1, ids.size());
        assertTrue(ids.get(0).startsWith("inc"));
    }

    @Test
    public void mapCentreIsReturnedOnlyInsideRadius() throws Exception {
        IncidenceMapActivity picker = Robolectric.buildActivity(IncidenceMapActivity.class, new Intent()).setup().get();
        GoogleMap map = map(picker);
        // The picker opens at latitude 40.4168. Moving the centre to 40.42, -3.7 stays inside the
        // radius, so the menu action returns that centre and finishes.
        assertEquals(40.4168, map.getCameraPosition().target.latitude, 1e-9);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.42, -3.7), 15));
        // Idling the main looper lets the camera move take effect before the menu action runs.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(picker).clickMenuItem(R.id.action_set_location);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(40.42, shadowOf(picker).getResultIntent().getDoubleExtra(IncidenceMapActivity.CURRENT_LATITUDE, 0), 1e-9);
        assertEquals(-3.7, shadowOf(picker).getResultIntent().getDoubleExtra(IncidenceMapActivity.CURRENT_LONGITUDE, 0), 1e-9);

        IncidenceMapActivity outside = Robolectric.buildActivity(IncidenceMapActivity.class, new Intent()).setup().get();
        map = map(outside);
        // Latitude 40.6 is outside the radius. The out-of-radius dialog shows, the activity stays
        // open and no result is set.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.6, -3.7), 15));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(outside).clickMenuItem(R.id.action_set_location);
        assertEquals(outside.getString(R.string.incidence_out_of_radius), message(awaitDialog(before)));
        assertFalse(outside.isFinishing());
        assertNull(shadowOf(outside).getResultIntent());
    }

    @Test
    public void suggestionIsSentAndEmptyTextRefused() throws Exception {
        List<String> got = listen(Server.SERVER_DID_SEND_SUGGESTION, Server.SERVER_SUGGESTION_ERROR);
        // A filled suggestion is announced as sent, and one with empty text as an error, in that
        // order.
        Server.getInstance().sendSuggestionAsync("Ana", "ana@example.com", "600000003", "More bins please");
        Stubs.await(() -> got.size() == 1);
        Server.getInstance().sendSuggestionAsync("Ana", "ana@example.com", "600000003", "");
        Stubs.await(() -> got.size() == 2);
        assertEquals(Arrays.asList(Server.SERVER_DID_SEND_SUGGESTION, Server.SERVER_SUGGESTION_ERROR), got);
        assertTrue(Stubs.server.requests("suggestion").get(0).contains("More bins please"));
    }

    @Test
    public void storedIdsAndLoadedList() throws Exception {
        mPrefs.addIncidenceIdentifier("inc1001");
        mPrefs.addIncidenceIdentifier("gone");
        // Archived ids are written straight into preferences as a comma list.
        // getIncidencesIdentifiers returns only the active ids, while getAllIncidencesIdentifiers
        // adds the archived ones.
        PreferenceManager.getDefaultSharedPreferences(mHost).edit().putString("ARCHIVED_INCIDENCE_IDENTIFIERS", ",inc1002").commit();
        mPrefs.removeIncidenceIdentifier("gone");
        assertEquals(Arrays.asList("inc1001"), mPrefs.getIncidencesIdentifiers());
        assertEquals(Arrays.asList("inc1001", "inc1002"), mPrefs.getAllIncidencesIdentifiers());
        // load() with no new ids fetches inc1001 and the archived inc1002. delete(0) then removes
        // inc1001 from the loaded list only.
        load();
        Incidences.getInstance().delete(0);
        assertEquals(1, Incidences.getInstance().count());
        assertEquals("inc1002", Incidences.getInstance().get(0).getId());
        // removeAllIncidences empties the active ids.
        mPrefs.removeAllIncidences();
        assertTrue(mPrefs.getIncidencesIdentifiers().isEmpty());
    }

    @Test
    public void radiusZeroOrNoDefaultsAdmitAnyPlace() {
        // Defaults with a location but no radius, and then no defaults at all, both admit the
        // point 10, 10 without showing any dialog.
        mPrefs.setDefaults(new Defaults(JsonParser.parseString("{\"location\":{\"latitude\":40.4,\"longitude\":-3.7}}").getAsJsonObject()));
        assertTrue(Tools.checkRadiusLocation(10, 10, mHost));
        mPrefs.setDefaults(null);
        assertTrue(Tools.checkRadiusLocation(10, 10, mHost));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
