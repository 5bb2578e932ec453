/*
 * Builds a contact form at runtime from a JSON item list, checks the user's input and posts the
 * answers to the server. A static factory reads the form definition from the fragment's data.
 * onCreateView turns each item into a view and records the input views in order in a shared
 * component list. The submit click walks that list to build a "values" array and checks required
 * fields and minimum selections. It may then ask for the device location before sendForm posts the
 * result. A LocationListener field stores the first usable location fix and stops updates once it
 * has one.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.koushikdutta.async.future.FutureCallback;
import com.cyvibex.core.R;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.widget.MultiSelectSpinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own submit-button clicks and the multi-select spinner's callback that fires when a
 * user goes past the allowed number of choices.
 */
public class ContactFormFragment extends BaseContentFragment implements FragmentFactory.ContentFragment, View.OnClickListener, MultiSelectSpinner.OnMaxOptionsReached {

    /**
     * Form definition: one JSON object per field. Each object's "kind" code picks the view that is
     * built for it.
     */
    private JSONArray mItems;
    private String mVersion;
    private Button mSubmitButton;
    /**
     * Input views only, in the same order as their items. Labels, headers, link buttons and
     * paragraphs are left out, so the "values" array has one slot per input rather than one per
     * item.
     */
    private List<Object> mComponents;
    /**
     * Created anew in each onCreateView and then filled on each submit tap. Gson's add replaces an
     * existing key, so "version" and "values" are overwritten on every tap.
     */
    private JsonObject mFormBody;

    /**
     * Geo settings come from the form data. Missing keys default to false or to an empty string,
     * and an empty message makes the code fall back to a string resource.
     */
    private Boolean mGeoEnabled;
    private Boolean mGeoRequired;
    private String mGeoMessage;
    private String mGeoDeclineMessage;

    /**
     * Written both by the confirm dialog and by mLocationListener. A fix that arrives after the
     * form was sent is only used on a later tap.
     */
    private Location mLastLocation = null;
    private LocationManager mLocationManager;

    /**
     * configure must run first, because getData reads the content it stores. Only then can the
     * items, the version and the geo flags be read from it.
     */
    public static ContactFormFragment newInstance(JSONObject content, AppFragment fragment) {

        ContactFormFragment contactFormFragment = new ContactFormFragment();
        contactFormFragment.configure(content, fragment);
        // optString returns an empty string when "version" is absent, so the posted version is
        // never null.
        contactFormFragment.mItems = contactFormFragment.getData().optJSONArray("items");
        contactFormFragment.mVersion = contactFormFragment.getData().optString("version");

        contactFormFragment.mGeoEnabled = contactFormFragment.getData().optBoolean("geoEnabled", false);
        contactFormFragment.mGeoRequired = contactFormFragment.getData().optBoolean("geoRequired", false);
        contactFormFragment.mGeoMessage = contactFormFragment.getData().optString("geoInfoMsg", "");
        contactFormFragment.mGeoDeclineMessage = contactFormFragment.getData().optString("geoDeclinedMsg", "");

        return contactFormFragment;
    }

    /**
     * Stops any GPS updates that the geo dialog started. Without this, the listener would outlive
     * the fragment and keep writing mLastLocation.
     */
    @Override
    public void onDestroy() {
        //remove listener on exit
        if (mLocationManager != null)
            mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {

    }

    /**
     * Rebuilds every view and resets mComponents and mFormBody each time it runs. The layout must
     * therefore be recreated before a submit can read the inputs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ScrollView view = (ScrollView) inflater.inflate(R.layout.fragment_contact_form, container, false);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);

        mComponents = new ArrayList<>();
        mFormBody = new JsonObject();

        // An unknown kind leaves component null and adds nothing. A "kind" that is missing becomes
        // an empty string, which also matches no case.
        for (int i = 0; i < mItems.length(); i++) {

            View component = null;
            JSONObject item = mItems.optJSONObject(i);
            String kind = item.optString("kind");
            // optBoolean gives false when "mandatory" is absent. The value is attached as a view
            // tag after the switch, and onClick casts that tag straight back to Boolean.
            Boolean mandatory = item.optBoolean("mandatory");

            switch (kind) {
                case "l": // Caption - label (<p>)
                    TextView label = new TextView(getActivity());
                    label.setText(item.optString("title"));

                    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    label.setAutoLinkMask(0);
                    LinearLayout.LayoutParams layoutParamsLabel = getLayoutParams();
                    layoutParamsLabel.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dp20), 0, getResources().getDimensionPixelOffset(R.dimen.dp10));
                    label.setLayoutParams(layoutParamsLabel);

                    // Each theme hook runs after the defaults set just above, so the app theme can
                    // override sizes, colours or backgrounds.
                    getAppFragment().getApp().getTheme().configureContactFormLabel(label);
                    component = label;
                    break;
                case "h": // Header - label (<h1>)
                    TextView heading = new TextView(getActivity());
                    heading.setText(item.optString("title"));

                    heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    heading.setAutoLinkMask(0);
                    heading.setGravity(Gravity.CENTER_HORIZONTAL);
                    LinearLayout.LayoutParams layoutParamsHeader = getLayoutParams();
                    layoutParamsHeader.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dp20), 0, getResources().getDimensionPixelOffset(R.dimen.dp20));

                    heading.setLayoutParams(layoutParamsHeader);
                    getAppFragment().getApp().getTheme().configureContactFormLabel(heading);
                    component = heading;
                    break;
                case "o": // Option - spinner
                    Spinner spinner;

                    // The multi-select branch is stored as a plain Spinner, because
                    // MultiSelectSpinner is one. That is why onClick has to test for it before
                    // testing for Spinner.
                    if (item.optBoolean("multiselect")) {
                        MultiSelectSpinner multiSelectSpinner = new MultiSelectSpinner(getActivity());
                        multiSelectSpinner.setItems(getOptions(item));
                        // Stored as a tag for onClick. The default of -1 switches the minimum
                        // check off, since no selection count is ever below -1.
                        multiSelectSpinner.setTag(R.id.tag_contact_form_multiselect_min, item.optInt("minSelection", -1));

                        // A cap is only set for values of 1 or more. Going past it calls
                        // maxOptionsReached on this fragment.
                        int max = item.optInt("maxSelection", -1);
                        if (max >= 1) {
                            multiSelectSpinner.setMaxSelection(max, this);
                        }

                        spinner = multiSelectSpinner;
                    } else {
                        spinner = new Spinner(getActivity(), Spinner.MODE_DIALOG);

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                                android.R.layout.simple_spinner_dropdown_item,
                                getOptions(item));
                        spinner.setAdapter(adapter);
                    }

                    // A position of -1 or any negative value leaves the spinner's own default in
                    // place. A value of 2, for example, preselects the third option string.
                    int selectedPosition = item.optInt("defSelection", -1);
                    if (selectedPosition >= 0) {
                        spinner.setSelection(selectedPosition);
                    }

                    mComponents.add(spinner);

                    // The height is fixed at the dp30 dimension, and the width fills the row.
                    spinner.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.dp30)));
                    // setBackground exists only from Jelly Bean on, so older devices use the
                    // deprecated setBackgroundDrawable with the same drawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        spinner.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.form_item_background));
                    else
                        spinner.setBackground(getActivity().getResources().getDrawable(R.drawable.form_item_background));

                    getAppFragment().getApp().getTheme().configureContactFormSpinner(spinner);
                    component = spinner;
                    break;
                case "s": // Single line of text - input[text]
                    EditText singleLineInput = new EditText(getActivity());
                    singleLineInput.setHint(item.optString("title"));

                    singleLineInput.setAutoLinkMask(0);
                    singleLineInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    // setSingleLine keeps the field to one line. The "t" case instead allows
                    // several lines and shows at least three.
                    singleLineInput.setSingleLine();
                    mComponents.add(singleLineInput);

                    LinearLayout.LayoutParams layoutParamsSingle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsSingle.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dp6), 0, getResources().getDimensionPixelOffset(R.dimen.dp6));
                    singleLineInput.setLayoutParams(layoutParamsSingle);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        singleLineInput.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.form_item_background));
                    else
                        singleLineInput.setBackground(getActivity().getResources().getDrawable(R.drawable.form_item_background));

                    getAppFragment().getApp().getTheme().configureContactFormEditText(singleLineInput);
                    component = singleLineInput;
                    break;
                case "t": // Multiline text - textarea
                    EditText multiLineInput = new EditText(getActivity());
                    multiLineInput.setHint(item.optString("title"));

                    multiLineInput.setAutoLinkMask(0);
                    multiLineInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    multiLineInput.setMinLines(3);
                    multiLineInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    mComponents.add(multiLineInput);

                    LinearLayout.LayoutParams layoutParamsMulti = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsMulti.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dp6), 0, getResources().getDimensionPixelOffset(R.dimen.dp6));
                    multiLineInput.setLayoutParams(layoutParamsMulti);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        multiLineInput.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.form_item_background));
                    else
                        multiLineInput.setBackground(getActivity().getResources().getDrawable(R.drawable.form_item_background));

                    getAppFragment().getApp().getTheme().configureContactFormEditText(multiLineInput);
                    component = multiLineInput;
                    break;
                // The ImageView is only added to mComponents and gets no mandatory tag. On submit
                // it adds an empty JSON array so that the later values keep their positions.
                case "i": // image choose button, not added to the layout
                    ImageView image = new ImageView(getActivity());

                    mComponents.add(image);
                    break;
                case "b": // tappable button
                    TextView button = new TextView(getActivity());
                    button.setText(item.optString("title"));

                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    button.setAutoLinkMask(0);
                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_form_link, 0, 0, 0);
                    button.setCompoundDrawablePadding(15);
                    // The link is kept on the view itself, so the click handler reads it back from
                    // the tag instead of capturing the item.
                    button.setTag(R.id.tag_contact_form_button_link, item.optString("link"));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String link = (String) view.getTag(R.id.tag_contact_form_button_link);
                            getAppFragment().goToContent(link);
                        }
                    });

                    LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsButton.setMargins(getResources().getDimensionPixelOffset(R.dimen.dp6), getResources().getDimensionPixelOffset(R.dimen.dp6), 0, getResources().getDimensionPixelOffset(R.dimen.dp6));
                    button.setLayoutParams(layoutParamsButton);

                    getAppFragment().getApp().getTheme().configureContactFormButton(button);
                    component = button;
                    break;
                case "y": // yes/no toggle
                    CheckBox checkbox = new CheckBox(getActivity());
                    checkbox.setText(item.optString("title"));

                    checkbox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    checkbox.setChecked(item.optBoolean("checked"));
                    mComponents.add(checkbox);

                    LinearLayout.LayoutParams layoutParamsToggle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParamsToggle.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dp6), 0, getResources().getDimensionPixelOffset(R.dimen.dp6));
                    checkbox.setLayoutParams(layoutParamsToggle);
                    getAppFragment().getApp().getTheme().configureContactCheckbox(checkbox);
                    component = checkbox;
                    break;
                // The paragraph is a 10dp spacer. With "line" set, the spacer is added here and a
                // 1-pixel separator at 30% opacity becomes the component, so the mandatory tag
                // lands on the separator.
                case "p": // paragraph
                    FrameLayout frame = new FrameLayout(getActivity());
                    FrameLayout.LayoutParams layoutParamsFrame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.dp10));
                    frame.setLayoutParams(layoutParamsFrame);
                    component = frame;

                    if (item.optBoolean("line")) {
                        linearLayout.addView(frame);

                        frame = new FrameLayout(getActivity());
                        FrameLayout.LayoutParams layoutParamsSeparator = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 1);
                        frame.setLayoutParams(layoutParamsSeparator);
                        frame.setAlpha(0.3f);
                        getAppFragment().getApp().getTheme().configureContactFormSeparator(frame);
                        component = frame;
                    }
                    break;
            }

            // Views are added in item order, so the form on screen follows the "items" array.
            if (component != null) {
                component.setTag(R.id.tag_contact_form_mandatory, mandatory);
                linearLayout.addView(component);
            }
        }

        // send button
        mSubmitButton = new Button(getActivity(), null, R.style.Theme_AppCompat);
        // The submit button is always added last, below every generated field. It is the only view
        // that routes clicks to this fragment's onClick.
        mSubmitButton.setText(R.string.contact_form_submit_button);
        mSubmitButton.setGravity(Gravity.CENTER_HORIZONTAL);
        mSubmitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.dp10), 0, getResources().getDimensionPixelOffset(R.dimen.dp20));
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        mSubmitButton.setLayoutParams(buttonParams);
        mSubmitButton.setOnClickListener(this);
        getAppFragment().getApp().getTheme().configureContactFormSubmit(mSubmitButton);
        linearLayout.addView(mSubmitButton);

        return view;
    }

    /**
     * Copies the item's "items" array into strings in order. Each position is the index that
     * "defSelection" refers to.
     */
    private List<String> getOptions(JSONObject item) {
        JSONArray itemsArray = item.optJSONArray("items");
        List<String> items = new ArrayList<>();
        for (int j = 0; j < itemsArray.length(); j++) {
            items.add(itemsArray.optString(j));
        }
        return items;
    }

    /**
     * Returns a new params object on each call, so setting the margins for one view does not
     * change another view.
     */
    private LinearLayout.LayoutParams getLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Validates and collects the answers, then picks one path: show the required-field alert, show
     * the minimum-selection alert, ask about location, or send directly. A required-field error
     * takes priority over a minimum error.
     */
    @Override
    public void onClick(View view) {
        // Disabling the button stops double taps while the form is being checked or sent. Each
        // path that does not send re-enables it.
        mSubmitButton.setEnabled(false);
        Boolean requiredFirstRun = false;
        String customErrorMessage = null;

        // Example: the items [h, s, y, o] give values such as ["Ana", true, "Red"]. An image item
        // adds [], and a spinner with no selected item adds nothing.
        JsonArray values = new JsonArray();
        for (Object itemComponent : mComponents) {
            if (itemComponent instanceof EditText) {
                EditText component = (EditText) itemComponent;
                String text = component.getText().toString().trim();
                // Text is trimmed first, so a field that holds only spaces counts as empty.
                if ((Boolean) component.getTag(R.id.tag_contact_form_mandatory) && text.equals("")) { // error - required field
                    component.setError(getString(R.string.contact_form_required_fields));
                    if (!requiredFirstRun) {
                        requiredFirstRun = true;
                        component.requestFocus();
                        // Only the first failing field gets focus and scrolls into view. Later
                        // failures still get their error marks.
                        getView().scrollTo(0, component.getTop());
                    }
                    continue;
                }

                component.setError(null);
                values.add(new JsonPrimitive(text));
            } else if (itemComponent instanceof MultiSelectSpinner) {
                MultiSelectSpinner component = (MultiSelectSpinner) itemComponent;
                List<String> selected = component.getSelectedStrings();

                if ((Boolean) component.getTag(R.id.tag_contact_form_mandatory) && selected.isEmpty()) { // error - required field
                    if (!requiredFirstRun) {
                        requiredFirstRun = true;
                        component.requestFocus();
                        getView().scrollTo(0, component.getTop());
                    }
                    continue;
                }

                // Example: a minimum of 2 with 1 box ticked gives 1 < 2. The picker reopens and
                // the message is built with 2. If several lists are short, the last one's message
                // wins.
                int min = (Integer) component.getTag(R.id.tag_contact_form_multiselect_min);
                if (selected.size() < min) { // error - minimum option choice
                    component.performClick();
                    getView().scrollTo(0, component.getTop());
                    customErrorMessage = String.format(getString(R.string.contact_form_spinner_min_error), min);
                    continue;
                }

                // Several choices are sent as one string, for example "Red, Blue", and not as a
                // JSON array.
                values.add(new JsonPrimitive(TextUtils.join(", ", selected)));
            } else if (itemComponent instanceof Spinner) {
                Spinner component = (Spinner) itemComponent;
                // A spinner with no selected item yields null. It then skips both the required
                // check and adding a value.
                String text = (component.getSelectedItem() != null) ? component.getSelectedItem().toString().trim() : null;
                if (text != null) {
                    if ((Boolean) component.getTag(R.id.tag_contact_form_mandatory) && text.equals("")) { // error - required field
                        if (!requiredFirstRun) {
                            requiredFirstRun = true;
                            component.performClick();
                            getView().scrollTo(0, component.getTop());
                        }
                        continue;
                    }

                    values.add(new JsonPrimitive(text));
                }
            } else if (itemComponent instanceof CheckBox) {
                CheckBox component = (CheckBox) itemComponent;
                // A required toggle must be ticked. When it is, true is sent, and an optional
                // toggle sends its own state.
                if ((Boolean) component.getTag(R.id.tag_contact_form_mandatory) && !component.isChecked()) { // error - required toggle
                    component.setError(getString(R.string.contact_form_required_fields));
                    if (!requiredFirstRun) {
                        requiredFirstRun = true;
                        component.requestFocus();
                        getView().scrollTo(0, component.getTop());
                    }
                    continue;
                }

                component.setError(null);
                values.add(new JsonPrimitive(component.isChecked()));
            } else if (itemComponent instanceof ImageView) {
                values.add(new JsonArray());
            }
        }

        // The version and the values are written before the branch, so the geo path and sendForm
        // both see the current answers.
        mFormBody.add("version", new JsonPrimitive(mVersion));
        mFormBody.add("values", values);

        // Someone has not filled in a mandatory field
        if (requiredFirstRun) {
            // The button is re-enabled before the alert, so the user can correct the field and tap
            // again.
            mSubmitButton.setEnabled(true);
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.contact_form_required_fields)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        // fewer choices selected than the required minimum
        else if (customErrorMessage != null) {
            mSubmitButton.setEnabled(true);
            new AlertDialog.Builder(getActivity())
                    .setMessage(customErrorMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else if (mGeoEnabled) {
            //ask about allowing geolocation and use it to send location
            if (mGeoMessage.isEmpty()) {
                // Once replaced, the default text stays in mGeoMessage for later taps.
                mGeoMessage = getString(R.string.contact_form_geo_confirm);
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.contact_form_geo_confirm_title)
                    .setMessage(mGeoMessage)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // getBestProvider with true considers only enabled providers. The
                            // empty Criteria sets no preference.
                            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                            // Get best provider based on recommended conditions.
                            final Criteria criteria = new Criteria();
                            String bestProvider = mLocationManager.getBestProvider(criteria, true);

                            // The location is read only when an enabled provider other than the
                            // passive one exists, or when a fix is already stored. Otherwise no
                            // "geo" key is added, and sendForm shows the "disabled" message if
                            // location is required.
                            if ((bestProvider != null && !bestProvider.equals(LocationManager.PASSIVE_PROVIDER)) || mLastLocation != null) {
                                Location location = (bestProvider != null) ? mLocationManager.getLastKnownLocation(bestProvider) : null;
                                // A latitude or longitude of exactly 0 is treated as no fix. If no
                                // fix is found, GPS updates are requested every 5 seconds or 100
                                // metres, and mLocationListener picks them up.
                                if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                                    //We have the last location, use it
                                    mLastLocation = location;
                                } else {
                                    //there is no location, request it
                                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 100, mLocationListener);
                                }

                                if (mLastLocation != null && mLastLocation.getLatitude() != 0 && mLastLocation.getLongitude() != 0) {
                                    JsonObject geo = new JsonObject();
                                    geo.addProperty("lat", mLastLocation.getLatitude());
                                    geo.addProperty("lon", mLastLocation.getLongitude());
                                    // This sends lat/lon when a stored fix exists. Otherwise Gson
                                    // stores JsonNull under "geo", and sendForm reads that as
                                    // "tried but no location".
                                    mFormBody.add("geo", geo);
                                } else {
                                    //no usable location yet
                                    mFormBody.add("geo", null);
                                }
                            }

                            // Runs at once after the lookup. A GPS fix still on its way is not
                            // waited for.
                            sendForm();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Declining sends nothing. It only re-enables the button, so no "geo"
                            // entry is added this time.
                            mSubmitButton.setEnabled(true);
                        }
                    })
                    .show();
        } else {
            //without location
            sendForm();
        }


    }

    /**
     * Posts the form unless location is required and missing. The two missing cases get different
     * messages.
     */
    private void sendForm() {
        // Example: with geoRequired true, a "geo" of JsonNull or no "geo" key at all blocks
        // sending. An object with lat/lon passes.
        if (mGeoRequired && (!mFormBody.has("geo") || mFormBody.get("geo").isJsonNull())) {

            mSubmitButton.setEnabled(true);

            String dialogMessage;
            // If the key exists but holds null, a provider was there and gave no fix, so the
            // "unable" text is shown.
            if (mFormBody.has("geo")) {
                dialogMessage = getString(R.string.contact_form_geo_unable);
            } else {
                // If there is no key, no usable provider was found. The custom decline reason is
                // only added when the form supplies one.
                dialogMessage = getString(R.string.contact_form_geo_disabled);
                if (!mGeoDeclineMessage.isEmpty()) {
                    dialogMessage += "\n\n" + getString(R.string.contact_form_geo_why) + "\n\n";
                    dialogMessage += mGeoDeclineMessage;
                }
                dialogMessage += "\n\n" + getString(R.string.contact_form_geo_enable);
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.contact_form_geo_services_title)
                    .setMessage(dialogMessage)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing, just close the dialog
                        }
                    })
                    .show();
        } else {
            getAppFragment().showLoading();
            JsonObject body = new JsonObject();
            // The answers are nested under the content's "id", for example {"<id>": {"version":
            // "...", "values": [...], "geo": {...}}}.
            body.add(getContent().optString("id"), mFormBody);
            Server.getInstance().sendContactForm(body, getActivity(), new FutureCallback<Boolean>() {
                @Override
                public void onCompleted(Exception e, Boolean result) {
                    getAppFragment().dismissLoading();
                    // Only a non-null true counts as success. Success closes this screen once the
                    // user confirms the dialog.
                    if (result != null && result) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.contact_form_sent)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getFragmentManager().popBackStack();
                                    }
                                })
                                .show();
                    } else {
                        mSubmitButton.setEnabled(true);
                        // A thrown exception's message is shown when there is one. Otherwise the
                        // generic error string is used.
                        String errormsg = (e == null) ? getString(R.string.contact_form_error) : e.getMessage();
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.contact_form_error_title)
                                .setMessage(errormsg)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mSubmitButton.setEnabled(true);
                                    }
                                })
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Keeps the first fix with non-zero coordinates and then removes itself, so GPS stops after
     * one good reading. The status and provider callbacks do nothing.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                mLastLocation = location;

                // mLocationManager is set only in the geo dialog, so the null check covers updates
                // that started some other way.
                if (mLocationManager != null)
                    mLocationManager.removeUpdates(this);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    };

    /**
     * Called by MultiSelectSpinner when a tap would go past the cap. For example, a cap of 3 shows
     * the max-error text formatted with 3.
     */
    @Override
    public void maxOptionsReached(int maxSelection) {
        new AlertDialog.Builder(getActivity())
                .setMessage(String.format(getString(R.string.contact_form_spinner_max_error), maxSelection))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
