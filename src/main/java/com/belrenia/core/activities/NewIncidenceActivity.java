package com.belrenia.core.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.belrenia.core.R;
import com.belrenia.core.model.Defaults;
import com.belrenia.core.model.Incidence;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;
import com.belrenia.core.model.Theme;
import com.belrenia.core.model.Types;

import java.util.ArrayList;

/**
 * Form for a new incidence: type, notes, location, up to 3 photos and the sender's details.
 */
public class NewIncidenceActivity extends AppCompatActivity {

    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_PHOTO = 2;
    private static final int MAX_PHOTOS = 3;

    private Spinner mSpinnerType;
    private Button mButtonLocation;
    private Button mButtonPhoto;
    private Button mButtonSend;
    private ProgressDialog mProgressDialog;

    // 0 means no location picked, as elsewhere in the module.
    private double mLatitude = 0.0;
    private double mLongitude = 0.0;
    private ArrayList<String> mPhotos = new ArrayList<>();

    private BroadcastReceiver mTypesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < Types.getInstance().count(); i++) {
                names.add(Types.getInstance().get(i).get("name").getAsString());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(NewIncidenceActivity.this, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerType.setAdapter(adapter);
            mButtonSend.setEnabled(!names.isEmpty());
        }
    };

    private BroadcastReceiver mTypesErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without types nothing can be sent, so OK closes the screen.
            showError(R.string.new_incidence_types_error, true);
        }
    };

    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressDialog.setProgress(intent.getIntExtra("status", 0));
        }
    };

    private BroadcastReceiver mSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressDialog.dismiss();
            finish();
        }
    };

    private BroadcastReceiver mSendErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mProgressDialog.dismiss();
            showError(R.string.new_incidence_send_error, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_incidence);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Theme.configureActivity(this, toolbar);
        setTitle(R.string.new_incidence_title);

        mSpinnerType = (Spinner) findViewById(R.id.spinnerType);
        mButtonLocation = (Button) findViewById(R.id.buttonLocation);
        mButtonPhoto = (Button) findViewById(R.id.buttonPhoto);
        mButtonSend = (Button) findViewById(R.id.buttonSend);
        updatePhotoButton();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.new_incidence_sending);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setProgressNumberFormat(null);
        mProgressDialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(mTypesReceiver, new IntentFilter(Server.SERVER_DID_LOAD_TYPES));
        lbm.registerReceiver(mTypesErrorReceiver, new IntentFilter(Server.SERVER_LOAD_TYPES_ERROR));
        lbm.registerReceiver(mStatusReceiver, new IntentFilter(Server.SERVER_SENDING_INCIDENCE_STATUS));
        lbm.registerReceiver(mSentReceiver, new IntentFilter(Server.SERVER_DID_SEND_INCIDENCE));
        lbm.registerReceiver(mSendErrorReceiver, new IntentFilter(Server.SERVER_SEND_INCIDENCE_ERROR));
        lbm.registerReceiver(mSendErrorReceiver, new IntentFilter(Server.SERVER_SEND_INCIDENCE_PHOTO_ERROR));
        // Asked here, once the receivers listen, until the spinner has the types.
        if (mSpinnerType.getAdapter() == null) {
            Server.getInstance().getTypesAsync();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.unregisterReceiver(mTypesReceiver);
        lbm.unregisterReceiver(mTypesErrorReceiver);
        lbm.unregisterReceiver(mStatusReceiver);
        lbm.unregisterReceiver(mSentReceiver);
        lbm.unregisterReceiver(mSendErrorReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void pickLocation(View v) {
        Intent intent = new Intent(this, IncidenceMapActivity.class);
        intent.putExtra(IncidenceMapActivity.CURRENT_LATITUDE, mLatitude);
        intent.putExtra(IncidenceMapActivity.CURRENT_LONGITUDE, mLongitude);
        startActivityForResult(intent, REQUEST_LOCATION);
    }

    public void pickPhoto(View v) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_LOCATION) {
            mLatitude = data.getDoubleExtra(IncidenceMapActivity.CURRENT_LATITUDE, 0.0);
            mLongitude = data.getDoubleExtra(IncidenceMapActivity.CURRENT_LONGITUDE, 0.0);
            mButtonLocation.setText(getString(R.string.new_incidence_location_set, mLatitude, mLongitude));
        } else if (requestCode == REQUEST_PHOTO && data.getData() != null && mPhotos.size() < MAX_PHOTOS) {
            mPhotos.add(data.getData().toString());
            updatePhotoButton();
        }
    }

    /**
     * With no picked location the owner's default location is sent, where the picker starts too.
     */
    public void send(View v) {
        double latitude = mLatitude;
        double longitude = mLongitude;
        if (latitude == 0.0 && longitude == 0.0) {
            Defaults defaults = Preferences.getInstance().getDefaults();
            latitude = defaults.getLocationLatitude();
            longitude = defaults.getLocationLongitude();
        }

        Incidence incidence = new Incidence(Types.getInstance().get(mSpinnerType.getSelectedItemPosition()),
                latitude, longitude, text(R.id.editTextName), text(R.id.editTextEmail), text(R.id.editTextPhone),
                text(R.id.editTextNotes), text(R.id.editTextAddress), mPhotos);

        // The server reports 40 after creating, then 40 more per uploaded photo.
        mProgressDialog.setMax(40 * (mPhotos.size() + 1));
        mProgressDialog.setProgress(0);
        mProgressDialog.show();
        Server.getInstance().createIncidenceAsync(incidence);
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private void updatePhotoButton() {
        mButtonPhoto.setText(getString(R.string.new_incidence_photos, mPhotos.size(), MAX_PHOTOS));
        mButtonPhoto.setEnabled(mPhotos.size() < MAX_PHOTOS);
    }

    private void showError(int message, boolean close) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.incidence_error)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (close) {
                        finish();
                    }
                })
                .show();
    }
}
