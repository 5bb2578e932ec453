/*
 * Robolectric tests of ContactFormFragment. open edits the loaded form content before showing it,
 * field finds a form child by type and order, fill enters valid values, and send clicks the last
 * child and reads the resulting dialog. The tests cover a successful send with its exact request
 * body, validation messages that block sending, a declined location prompt that re-enables the
 * button, and a refusal from the server.
 */
package com.cyvibex.core.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cyvibex.Stubs;
import com.cyvibex.core.R;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.widget.DialogProgress;
import com.cyvibex.core.widget.MultiSelectSpinner;
import com.google.gson.JsonParser;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactFormFragmentTest {
    /**
     * The activity opened by open or by a test, used to find the current content fragment.
     */
    private AppActivity mActivity;
    /**
     * The form's layout; the fields are its direct children in form order, and the last child is
     * the submit button.
     */
    private LinearLayout mForm;

    @Rule
    public final Stubs stubs = new Stubs();

    /** Opens demcf after changing its data (key, value pairs; "Interests." for that item). */
    private void open(Object... changes) throws Exception {
        // The "@demo" app is opened first so that its form content can be edited before the form
        // is built.
        mActivity = Stubs.openApp("@demo");
        AppFragment app = (AppFragment) mActivity.getFragmentManager().findFragmentById(R.id.appContainer);
        // The edits change the app's loaded content object, so the fragment opened below is built
        // from the changed data.
        JSONObject data = app.getApp().getContent("demcf", false).getJSONObject("data");
        // Arguments come in pairs. A key starting with "Interests." sets the field of items[6]
        // without that prefix, while other keys set the form data itself; for example,
        // "Interests.minSelection", 1 sets minSelection on items[6]. An odd number of arguments
        // throws on the missing value.
        for (int i = 0; i < changes.length; i += 2) {
            String key = (String) changes[i];
            (key.startsWith("Interests.") ? data.getJSONArray("items").getJSONObject(6) : data).put(key.replace("Interests.", ""), changes[i + 1]);
        }
        // The content is shown only after every edit is in place.
        app.goToContent("demcf");
        Stubs.await(() -> Stubs.content(mActivity) instanceof ContactFormFragment);
        mForm = Stubs.content(mActivity).getView().findViewById(R.id.linearLayout);
    }

    /**
     * Returns the direct child at position index among the children of the given type, so index 0
     * is the first match.
     */
    private <T extends View> T field(Class<T> type, int index) {
        // index-- compares the value before decrementing it, so each match counts down until the
        // wanted one is reached.
        for (int i = 0; i < mForm.getChildCount(); i++)
            if (type.isInstance(mForm.getChildAt(i)) && index-- == 0)
                return type.cast(mForm.getChildAt(i));
        // Null when fewer children of that type exist.
        return null;
    }

    /**
     * Three text fields are filled, and the second checkbox is ticked while the first is left
     * unticked, which appears as false, true in the sent values.
     */
    private void fill() {
        field(EditText.class, 0).setText("Ana");
        field(EditText.class, 1).setText("ana@demo.example");
        field(EditText.class, 2).setText("Hello");
        field(CheckBox.class, 1).setChecked(true);
    }

    private String send() throws Exception {
        // The last child of the form is the submit button.
        mForm.getChildAt(mForm.getChildCount() - 1).performClick();
        // The progress dialog is shown while sending, so the test waits until a different dialog,
        // the result, is the latest.
        Stubs.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof DialogProgress));
        return message();
    }

    private static String message() {
        // Reads the message of the most recently shown alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void formIsSentWithItsValues() throws Exception {
        // Opened by content id, so the form keeps its unchanged data.
        mActivity = Stubs.openApp("-demcf");
        mForm = Stubs.content(mActivity).getView().findViewById(R.id.linearLayout);
        fill();
        // The body lists the values in field order; the unfilled option is "", the unticked
        // checkbox is false, and the empty interests are [].
        assertEquals("The form has been sent.", send());
        // the Topic option sends its defSelection, "Complaint"
        assertEquals(JsonParser.parseString("{\"demcf\":{\"version\":\"3\",\"values\":"
                        + "[\"Ana\",\"ana@demo.example\",\"Hello\",\"Complaint\",\"\",false,true,[]]}}"),
                JsonParser.parseString(Stubs.server.requests("form").get(0)));
    }

    @Test
    public void invalidFormsAreRefused() throws Exception {
        open("Interests.minSelection", 1, "geoRequired", true);
        // The same submit view is clicked again after each correction below.
        View submit = mForm.getChildAt(mForm.getChildCount() - 1);
        submit.performClick();
        assertEquals("Fill in the required fields.", message());
        // The first required text field also shows the error on itself.
        assertEquals("Fill in the required fields.", field(EditText.class, 0).getError().toString());

        fill();
        submit.performClick();
        // minSelection 1 blocks sending while no interest is chosen.
        assertEquals("Choose at least 1 options.", message());

        MultiSelectSpinner interests = field(MultiSelectSpinner.class, 0);
        interests.performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing a third option is refused because at most 2 may be chosen, so only the first
        // two stay selected.
        for (int i = 0; i < 3; i++)
            shadowOf(choices).clickOnItem(i);
        assertEquals("You can choose up to 2 options.", message());
        assertEquals(Arrays.asList("Culture", "Sport"), interests.getSelectedStrings());

        // Location is required and off, so sending is refused once more.
        submit.performClick();
        assertTrue(message().startsWith("Location is off, but this form needs it."));
        // No form request reached the server during any of the refused attempts.
        assertTrue(Stubs.server.requests("form").isEmpty());
    }

    @Test
    public void declinedLocationLeavesTheFormToSendAgain() throws Exception {
        // geoEnabled makes the send ask about location first.
        open("geoEnabled", true);
        fill();
        View submit = mForm.getChildAt(mForm.getChildCount() - 1);
        submit.performClick();
        // Declining with the negative button gives up this send.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button is re-enabled asynchronously, so the form can be sent again.
        Stubs.await(submit::isEnabled);
        assertTrue(submit.isEnabled());
    }

    @Test
    public void serverRefusalIsShown() throws Exception {
        // The changed version no longer matches, so the server refuses the form.
        open("version", "2");
        fill();
        assertEquals("The form has changed, please open it again", send());
        // The refusal is shown in a dialog titled "Error".
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
