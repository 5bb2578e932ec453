/*
 * Shows one incidence, looked up from the shared Incidences store by the int passed in the
 * launching intent, and lets the user post a public reply to it. onCreate fills the header, the
 * contact block, up to three photo thumbnails, the list of public notes and the reply form, then
 * asks for the map asynchronously. initializeMap runs again from onResume but requests the map at
 * most once. A reply goes through reply(), which locks the form, asks Server to send the text and
 * registers three local receivers. The first of them to fire unregisters all three, hides the
 * progress dialog and either appends the note or reports the failure.
 */
package com.belrenia.core.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoButton;
import com.belrenia.core.R;
import com.belrenia.core.model.Defaults;
import com.belrenia.core.model.Incidence;
import com.belrenia.core.model.Incidences;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.PublicNote;
import com.belrenia.core.model.Server;
import com.belrenia.core.model.Theme;
import com.belrenia.core.model.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class IncidenceDetailActivity extends AppCompatActivity {

    /**
     * Set once in onCreate; every later step reads it, so onCreate returns early and finishes the
     * activity when the lookup fails.
     */
    Incidence mIncidence;

    ProgressDialog mProgressDialog;
    ScrollView mScrollView;
    View mLayoutReply;
    EditText mEditTextReply;
    RobotoButton mButtonReply;

    /**
     * Intent extra key holding the int used to find the incidence in Incidences; when it is
     * absent, 0 is used.
     */
    public static final String INCIDENCE = "INCIDENCE";
    private LinearLayout mLinearLayoutPublicNotes;
    private MapFragment mMapView;
    private GoogleMap mMap;
    /**
     * Becomes true on the first getMapAsync call, so a second onResume before the callback has set
     * mMap does not ask again.
     */
    private boolean mMapRequested;
    /**
     * Root view of the activity layout, the first child of the content frame; note rows use it
     * only for their layout params.
     */
    private ViewGroup mParentViewGroup;

    /**
     * Success path. The reply text is still in the field because reply() only disabled it, so the
     * note shown is built from that same text.
     */
    private BroadcastReceiver mReplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes all three receivers, so a later broadcast for another reply cannot act on
            // this screen.
            unregister();

            mProgressDialog.hide();
            PublicNote note = new PublicNote(mIncidence.getState(), mEditTextReply.getText().toString());
            addNote(note);
            // Clearing the field fires afterTextChanged with empty text, which keeps the send
            // button disabled until the user types again.
            mEditTextReply.setText("");
            mEditTextReply.setEnabled(true);

            // Posted so the scroll runs after the new row has been laid out; scrolling right away
            // would stop short of it.
            mScrollView.post(() -> mScrollView.fullScroll(View.FOCUS_DOWN));
        }
    };

    /**
     * Generic failure. The text stays in the field and both controls are enabled again, so the
     * user can retry without retyping.
     */
    private BroadcastReceiver mReplyErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregister();
            mProgressDialog.hide();

            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenceDetailActivity.this);
            builder.setTitle(R.string.incidence_error);
            builder.setMessage(R.string.incidence_reply_error);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
            builder.show();

            mButtonReply.setEnabled(true);
            mEditTextReply.setEnabled(true);
        }
    };

    /**
     * Replies are no longer accepted, so the whole reply form is hidden instead of being enabled
     * again.
     */
    private BroadcastReceiver mReplyErrorDisabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregister();
            mProgressDialog.hide();

            AlertDialog.Builder builder = new AlertDialog.Builder(IncidenceDetailActivity.this);
            builder.setTitle(R.string.incidence_error);
            builder.setMessage(R.string.incidence_reply_error_closed);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
            builder.show();
            mLayoutReply.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidence);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Theme.configureActivity(this, mToolbar);

        // Notes are inflated against this root, not against the notes layout, and are attached
        // only by addNote.
        mParentViewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);

        try {
            // Any exception from the lookup closes the screen; the return is needed because
            // finish() does not stop the rest of onCreate from running.
            mIncidence = Incidences.getInstance().get(getIntent().getIntExtra(INCIDENCE, 0));
        } catch (Exception e) {
            finish();
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.incidence_reply_sending);
        // A null format removes the "n/m" counter, leaving only the title and spinner.
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);

        findViewById(R.id.optionalLayout).setVisibility(View.GONE);

        TextView mTextViewType = (TextView) findViewById(R.id.textViewType);
        mTextViewType.setText(mIncidence.getTypeName());

        TextView mTextViewName = (TextView) findViewById(R.id.textViewName);
        TextView mTextViewEmail = (TextView) findViewById(R.id.textViewEmail);
        TextView mTextViewPhone = (TextView) findViewById(R.id.textViewPhone);
        TextView mTextViewAddress = (TextView) findViewById(R.id.textViewAddress);
        TextView mTextViewTypeR = (TextView) findViewById(R.id.textViewType);
        TextView mTextViewId = (TextView) findViewById(R.id.textViewId);
        TextView mTextViewState = (TextView) findViewById(R.id.textViewState);
        TextView mTextViewDate = (TextView) findViewById(R.id.textViewDate);
        mTextViewTypeR.setVisibility(View.VISIBLE);
        mTextViewId.setVisibility(View.VISIBLE);
        mTextViewState.setVisibility(View.VISIBLE);
        mTextViewDate.setVisibility(View.VISIBLE);
        mTextViewTypeR.setText(mIncidence.getTypeName());
        mTextViewId.setText(mIncidence.getNumber());
        mTextViewState.setText(mIncidence.getState().getName());
        mTextViewDate.setText(mIncidence.getDate());
        // Color.parseColor throws IllegalArgumentException if the state colour is not a form it
        // accepts, such as "#RRGGBB".
        mTextViewState.setBackgroundColor(Color.parseColor(mIncidence.getState().getColor()));

        User user = mIncidence.getUser();
        // With no user the contact block keeps its layout visibility; with a user, each field is
        // hidden when its string is empty. The address belongs to the incidence but is shown only
        // inside this block.
        if (user != null) {
            findViewById(R.id.userInfoLayout).setVisibility(View.VISIBLE);
            mTextViewName.setVisibility(user.getName().isEmpty() ? View.GONE : View.VISIBLE);
            mTextViewName.setText(user.getName());
            mTextViewEmail.setVisibility(user.getEmail().isEmpty() ? View.GONE : View.VISIBLE);
            mTextViewEmail.setText(user.getEmail());
            mTextViewPhone.setVisibility(user.getPhone().isEmpty() ? View.GONE : View.VISIBLE);
            mTextViewPhone.setText(user.getPhone());
            mTextViewAddress.setVisibility(mIncidence.getAddress().isEmpty() ? View.GONE : View.VISIBLE);
            mTextViewAddress.setText(mIncidence.getAddress());
        }

        // Photos
        ImageButton imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.imageButton2);
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.imageButton3);
        ArrayList<ImageButton> imageButtons = new ArrayList<>();
        imageButtons.add(imageButton1);
        imageButtons.add(imageButton2);
        imageButtons.add(imageButton3);

        // Only the first three photos are shown, one per button; further entries are skipped by
        // the size check.
        ArrayList<String> photos = mIncidence.getPhotos();
        if (photos.isEmpty()) {
            imageButton1.setVisibility(View.GONE);
            ImageView imageViewNoPhoto = (ImageView) findViewById(R.id.imageViewNoPhoto);
            imageViewNoPhoto.setVisibility(View.VISIBLE);
        } else {
            for (int i = 0; i < photos.size(); i++) {
                if (i < imageButtons.size()) {
                    ImageButton imageButton = imageButtons.get(i);
                    imageButton.setVisibility(View.VISIBLE);
                    // Thumbnail side is 150 dp in pixels; at density 2.0 that is 300, giving a
                    // request for the photo URL plus "/300/300".
                    String size = String.valueOf(Math.round(150 * getResources().getDisplayMetrics().density));
                    ImageLoader.getInstance().displayImage(photos.get(i) + "/" + size + "/" + size, imageButton);
                }
            }
        }

        // Public comments
        mLinearLayoutPublicNotes = (LinearLayout) findViewById(R.id.linearLayoutPublicNotes);
        for (PublicNote publicNote : mIncidence.getPublicNotes()) {
            addNote(publicNote);
        }

        mLayoutReply = findViewById(R.id.layoutFormReply);
        // The reply views are looked up only here, so reply(), the receivers and the text watcher
        // must only run when canRespond() was true.
        if (mIncidence.canRespond()) {
            mLayoutReply.setVisibility(View.VISIBLE);
            mEditTextReply = (EditText) findViewById(R.id.editTextReply);
            mButtonReply = (RobotoButton) findViewById(R.id.buttonReply);

            mEditTextReply.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The button is enabled only while the field has text, so an empty reply
                    // cannot be sent.
                    mButtonReply.setEnabled(!s.toString().isEmpty());
                }
            });

            mButtonReply.setOnClickListener(view -> reply());
        }
        // Set after the initial notes are added; a note added later by a reply shows it again.
        mLinearLayoutPublicNotes.setVisibility(mIncidence.getPublicNotes().size() > 0 ? View.VISIBLE : View.GONE);

        /*
        Maps in fragment
         */
        mMapView = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        initializeMap();

        // The placeholder appears only when both coordinates are 0; with only one of them 0 the
        // map still shows, centred as initializeMap decides.
        if (mIncidence.getLatitude() == 0 && mIncidence.getLongitude() == 0) {
            ImageView imageViewNoMap = (ImageView) findViewById(R.id.imageViewNoMap);
            imageViewNoMap.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Up closes this screen instead of starting a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initializeMap() {
        // onResume calls this again. Once a map has been requested, it is not requested again.
        if (mMap == null && !mMapRequested) {
            mMapRequested = true;
            // The callback runs later on the main thread; mMap is null until then.
            mMapView.getMapAsync((googleMap) -> {
                mMap = googleMap;
                if (mMap != null) {
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    mMap.getUiSettings().setZoomControlsEnabled(false);
                    Defaults def = Preferences.getInstance().getDefaults();
                    // Each axis falls back to the saved default location on its own. Example:
                    // latitude 0 and longitude 5 give the default latitude with longitude 5, no
                    // marker and zoom 13.
                    Double lat = mIncidence.getLatitude() != 0d ? mIncidence.getLatitude() : def.getLocationLatitude();
                    Double lng = mIncidence.getLongitude() != 0d ? mIncidence.getLongitude() : def.getLocationLongitude();
                    int zoom = 13;

                    // A marker and close zoom 17 are used only when both coordinates are nonzero;
                    // otherwise the camera shows the area at zoom 13.
                    if (mIncidence.getLatitude() != 0 && mIncidence.getLongitude() != 0) {
                        MarkerOptions marker = new MarkerOptions().position(
                                new LatLng(lat, lng));
                        mMap.addMarker(marker);
                        zoom = 17;
                    }
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(lat, lng)).zoom(zoom).build();
                    mMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(cameraPosition));
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initializeMap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A reply still being sent has no screen left to report to.
        unregister();
    }

    /**
     * Used both for the notes loaded in onCreate and for a reply that has just succeeded, so it
     * must run on the main thread after mLinearLayoutPublicNotes is set.
     */
    final void addNote(PublicNote note) {
        View row = LayoutInflater.from(this).inflate(R.layout.row_public_note, mParentViewGroup, false);
        TextView textViewState = (TextView) row.findViewById(R.id.textViewState);
        TextView textViewDate = (TextView) row.findViewById(R.id.textViewDate);
        TextView textViewNote = (TextView) row.findViewById(R.id.textViewNote);
        ImageView imageViewFlag = (ImageView) row.findViewById(R.id.imageViewFlag);

        View mSeparator = row.findViewById(R.id.separator);
        mSeparator.setBackgroundColor(Server.getInstance().getConfig().getMainColor());
        // Lifts any line limit from the row layout so the whole note text is shown.
        textViewNote.setMaxLines(Integer.MAX_VALUE);

        textViewState.setText(note.getState().getName());
        textViewState.setBackgroundColor(Color.parseColor(note.getState().getColor()));
        textViewDate.setText(note.getDate());
        textViewNote.setText(note.getText());
        // The flag image tells notes sent from the app apart from notes received.
        imageViewFlag.setImageDrawable(getResources().getDrawable(note.getSentFromApp() ? R.drawable.row_sent : R.drawable.row_received));

        mLinearLayoutPublicNotes.addView(row);
        // Shows the list even when it started empty, as it does after the first reply.
        mLinearLayoutPublicNotes.setVisibility(View.VISIBLE);
    }

    /**
     * The progress dialog cannot be cancelled, so the screen stays blocked until one of the three
     * receivers hides it.
     */
    private void reply() {
        mProgressDialog.show();
        Server.getInstance().reply(mIncidence, mEditTextReply.getText().toString());
        mButtonReply.setEnabled(false);
        mEditTextReply.setEnabled(false);
        // Each receiver matches one Server action: success, general error, or replies disabled.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReplyReceiver, new IntentFilter(Server.SERVER_DID_REPLY));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReplyErrorReceiver, new IntentFilter(Server.SERVER_REPLY_ERROR));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReplyErrorDisabledReceiver, new IntentFilter(Server.SERVER_REPLY_ERROR_DISABLED));
    }

    /**
     * Called from each receiver and from onDestroy; it removes all three receivers whichever of
     * them fired.
     */
    final void unregister() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReplyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReplyErrorReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReplyErrorDisabledReceiver);
    }

    /**
     * Only disables the view it receives, so that view cannot be tapped again.
     */
    public void openMap(View v) {
        v.setEnabled(false);
    }
}
