/*
 * Shows a map on which the user picks a point and returns it to the calling activity as a result.
 * The starting coordinates come from intent extras, with stored defaults used in their place. Once
 * the map is ready, the camera moves to that point, and a camera listener keeps mLatitude and
 * mLongitude equal to the camera target. The set-location menu action hands those two fields back
 * with RESULT_OK, but only when Tools.checkRadiusLocation accepts them.
 */
package com.belrenia.core.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.belrenia.core.R;
import com.belrenia.core.model.Defaults;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;
import com.belrenia.core.model.Theme;
import com.belrenia.core.model.tools.Tools;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class IncidenceMapActivity extends AppCompatActivity {

	private GoogleMap mMap;
	private MapFragment mMapView;

	/**
	 * These hold the point to return: first the intent extras (0.0 when an extra is absent), then
	 * the camera target after each camera change.
	 */
	private Double mLatitude = 0.0;
	private Double mLongitude = 0.0;

	/**
	 * The same keys serve both the incoming start point and the returned result.
	 */
	public final static String CURRENT_LATITUDE = "CURRENT_LATITUDE";
	public final static String CURRENT_LONGITUDE = "CURRENT_LONGITUDE";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		Toolbar mToolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		Theme.configureActivity(this, mToolbar);

		ImageView imageViewSight = (ImageView)findViewById(R.id.imageViewSight);
		imageViewSight.setColorFilter(Server.getInstance().getConfig().getMainColor());

		mLatitude = getIntent().getDoubleExtra(CURRENT_LATITUDE, 0.0);
		mLongitude = getIntent().getDoubleExtra(CURRENT_LONGITUDE, 0.0);

		mMapView = (MapFragment)getFragmentManager().findFragmentById(R.id.map);

		// On a fresh instance mMap is always null here, so the map is requested each time onCreate
		// runs.
		if (mMap == null) {
			mMapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mMap = googleMap;
					if (mMap != null) {
						enableLocationControls();

						Defaults defaults = Preferences.getInstance().getDefaults();

						Double latitude;
						// A value of exactly 0.0 counts as absent and is checked per axis. For
						// example, extras of latitude 0 and longitude 5 give the default latitude
						// with longitude 5.
						if (mLatitude != 0.0) {
							latitude = mLatitude;
						} else {
							latitude = defaults.getLocationLatitude();
						}

						Double longitude;
						if (mLongitude != 0.0) {
							longitude = mLongitude;
						} else {
							longitude = defaults.getLocationLongitude();
						}

						mMap.animateCamera(CameraUpdateFactory
								.newCameraPosition(new CameraPosition.Builder()
										.target(new LatLng(latitude, longitude))
										.zoom(14.0f)
										.build()));

						// From here on the two fields follow the camera target, so the
						// set-location action returns where the camera points rather than the
						// start point.
						mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
							@Override
							public void onCameraChange(CameraPosition position) {
								mLatitude = mMap.getCameraPosition().target.latitude;
								mLongitude = mMap.getCameraPosition().target.longitude;
							}
						});
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;

		int id = item.getItemId();

		// If the item is the set-location action but the radius check fails, control falls through
		// to super and the activity stays open.
		if (id == R.id.action_set_location && Tools.checkRadiusLocation(mLatitude, mLongitude, this)) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra(CURRENT_LATITUDE, mLatitude);
			resultIntent.putExtra(CURRENT_LONGITUDE, mLongitude);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
			returnValue = true;
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	private void enableLocationControls() {
		if (checkLocationPermission() && mMap != null) {
			// Shows the user's location dot but hides the built-in my-location button and the zoom
			// buttons.
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			mMap.getUiSettings().setZoomControlsEnabled(false);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked, and enableLocationControls checks the permission
		// again itself.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
			enableLocationControls();
		}
	}

	private boolean checkLocationPermission() {
		// Below Android M, permissions are granted at install time, so the runtime check applies
		// only from M onward.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
}
