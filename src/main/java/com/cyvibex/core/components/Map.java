/*
 * Binds a Google map to content given as JSON. Items with a geolocation become markers, and tracks
 * made of point arrays become polylines; more of both are appended from other content named by id.
 * The advanced constructor or initWithData stores the data and calls init, which asks the fragment
 * for the map asynchronously. Once the map is ready, click listeners are installed and then
 * prepare and update run: prepare sets the controls and a starting camera, and update redraws
 * everything and fits the camera to it. The marker-to-item map that update fills is what the click
 * listeners read.
 */
package com.cyvibex.core.components;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cyvibex.core.R;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.model.Tools;
import com.cyvibex.core.tools.Color;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map component: Google Maps integration. Shows items as markers on
 * a map, optionally with polylines (tracks).
 * Can use explicit items and tracks as well as ones loaded from
 * external data sources.
 *
 */
public class Map {

    /** Google Maps view object. */
    private MapFragment mMapView;

    private Context mContext;

    private AppFragment mAppFragment;

    /**
     * Set once the async map is ready. After that init does nothing, so a later initWithData call
     * only replaces the stored data.
     */
    private Boolean mInitialized = false;

    /**
     * Null until onMapReady runs; most methods check it before touching the map.
     */
    private GoogleMap mMap;

    // Items data from JSON

    private JSONObject mData;
    /**
     * Each entry needs a geolocation object with lat and lon, because update reads both for every
     * item.
     */
    private JSONArray mItems;

    /** Polylines on map */
    private JSONArray mTracks;

    /**
     * True only after initWithData: the map then has zoom buttons, no gestures and a wider
     * starting zoom.
     */
    private Boolean mLayoutControls = false;

    /**
     * Stored by saveCamera. When set, prepare restores it instead of centering on the last known
     * location.
     */
    private CameraPosition mCamera;
    /**
     * Camera move computed in update and kept here when animating fails, so the camera-change
     * listener can apply it later.
     */
    private CameraUpdate mPendingCameraUpdate;

    /**
     * Links each drawn marker back to its JSON item for the click listeners; prepare recreates it
     * and update fills it.
     */
    private java.util.Map<Marker, JSONObject> mMapMarkers;

    /**
     * Basic constructor
     * @param context Context
     * @param mapView Android's map view object
     * @param appFragment AppFragment
     */
    public Map(Context context, MapFragment mapView, AppFragment appFragment) {

        // Stores references only; the map is not requested until initWithData calls init.
        mContext = context;
        mMapView = mapView;

        mAppFragment = appFragment;

    }

    /**
     * Advanced constructor
     * @param context Context
     * @param mapView Android's map view object
     * @param json Map data from JSON
     * @param appFragment AppFragment
     */
    public Map(Context context, MapFragment mapView, JSONObject json, AppFragment appFragment) {

        mContext = context;
        mMapView = mapView;

        mAppFragment = appFragment;

        mData = json;

        // A missing items key becomes an empty array, so update can loop over it without a null
        // check.
        if (json.has("items")) {
            mItems = json.optJSONArray("items");
        } else {
            mItems = new JSONArray();
        }

        // Null when there are no tracks; update skips drawing them in that case.
        mTracks = json.optJSONArray("tracks");

        // Must run before init so that external items and tracks are already present for the first
        // update.
        getExternalSources(json.optJSONArray("externalDataSources"));

        init();

    }

    public void initWithData(JSONObject json, AppFragment appFragment) {

        // Set first because prepare, which runs from init, reads it.
        mLayoutControls = true;

        mData = json;
        mAppFragment = appFragment;

        if (json.has("items")) {
            mItems = json.optJSONArray("items");
        } else {
            mItems = new JSONArray();
        }

        mTracks = json.optJSONArray("tracks");

        getExternalSources(json.optJSONArray("externalDataSources"));

        init();

    }

    public void prepare() {

        if (mMap != null) {

            mMapMarkers = new HashMap<>();

            // The location dot is turned on only when fine location permission is held, since the
            // map refuses it without that permission.
            if (checkLocationPermission()) {
                mMap.setMyLocationEnabled(true);
            }

            if (mLayoutControls) {
                // Layout mode: zoom controls only, no gestures
                mMap.getUiSettings().setZoomControlsEnabled(true);
                mMap.getUiSettings().setAllGesturesEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
            else {
                if (checkLocationPermission()) {
                    mMap.getUiSettings().setMyLocationButtonEnabled(true);
                }
            }

            // Default view
            if (mCamera != null) {
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCamera));
            }
            else {

                // Get location
                Criteria criteria = new Criteria();
                LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
                // Passing true counts only enabled providers, so null means no location source is
                // switched on and the GPS error dialog is shown.
                String bestProvider = locationManager.getBestProvider(criteria, true);

                if (bestProvider == null) {

                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.dialog_error_title)
                            .setMessage(R.string.dialog_error_gps)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Continue
                                }
                            })
                            .show();

                }
                else if (checkLocationPermission()){

                    Location location = locationManager.getLastKnownLocation(bestProvider);

                    // A zero latitude or longitude is treated as no fix, and the camera is left
                    // where the map put it.
                    if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {

                        double lat = location.getLatitude();
                        double lon = location.getLongitude();

                        LatLng position = new LatLng(lat, lon);

                        // Zoom 10 in layout mode and 12 otherwise, tilted 45 degrees, facing
                        // north.
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                                new CameraPosition(position, mLayoutControls ? 10 : 12f, 45, 0)
                        ));

                    }

                }
            }

        }

    }

    public void update() {

        if (mMap != null) {

            // Bounds start inverted so the first point sets every one of them; the Integer limits
            // serve as values far beyond any coordinate.
            double minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
            double minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;

            // Removes the old markers and polylines so that repeated calls, for example from
            // resume, redraw instead of stacking.
            mMap.clear();

            for (int i = 0; i < mItems.length(); i++) {
                JSONObject item = mItems.optJSONObject(i);
                JSONObject geolocation = item.optJSONObject("geolocation");
                // optDouble yields NaN for a missing lat or lon.
                LatLng coord = new LatLng(geolocation.optDouble("lat"), geolocation.optDouble("lon"));

                MarkerOptions opt = new MarkerOptions().position(coord);

                String title = Tools.clearString(item.optString("title"));
                if (!title.isEmpty()) {
                    opt.title(title);
                }

                String message = Tools.clearString(item.optString("msg"));
                if (!message.isEmpty()) {
                    opt.snippet(message);
                }

                // Hue 0 gives every item the same red default pin.
                opt.icon(BitmapDescriptorFactory.defaultMarker(0));
                Marker marker = mMap.addMarker(opt);

                mMapMarkers.put(marker, item);

                maxLat = Math.max(coord.latitude, maxLat);
                minLat = Math.min(coord.latitude, minLat);
                maxLon = Math.max(coord.longitude, maxLon);
                minLon = Math.min(coord.longitude, minLon);
            }

            if (mTracks != null) {

                for (int i = 0; i < mTracks.length(); i++) {
                    JSONObject track = mTracks.optJSONObject(i);

                    ArrayList<LatLng> trackPoints = new ArrayList<>();
                    JSONArray points = track.optJSONArray("points");

                    for (int j = 0; j < points.length(); j++) {
                        JSONArray point = points.optJSONArray(j);
                        // Each point is a two-element array: index 0 is the latitude and index 1
                        // the longitude.
                        LatLng coord = new LatLng(point.optDouble(0), point.optDouble(1));

                        trackPoints.add(coord);

                        maxLat = Math.max(coord.latitude, maxLat);
                        minLat = Math.min(coord.latitude, minLat);
                        maxLon = Math.max(coord.longitude, maxLon);
                        minLon = Math.min(coord.longitude, minLon);
                    }

                    // The width is given in dp and scaled to pixels: the default 3 on a density-2
                    // screen gives 6 px.
                    float lineWidth = track.optInt("lineWidth", 3) * mContext.getResources().getDisplayMetrics().density;
                    // An explicit color string is parsed by Color.iOSAlphaColor; otherwise the
                    // theme picks a color by the track index i.
                    int trackColor = track.optString("color", null) != null ? Color.iOSAlphaColor(track.optString("color", "#000000")) : mAppFragment.getApp().getTheme().getColorForTrack(i);

                    mMap.addPolyline(new PolylineOptions().geodesic(true)
                            .width(lineWidth)
                            .color(trackColor)
                            .addAll(trackPoints));

                }

            }

            // The two extreme corners span every marker and track point.
            LatLngBounds bounds = new LatLngBounds.Builder()
                    .include(new LatLng(maxLat, maxLon))
                    .include(new LatLng(minLat, minLon))
                    .build();

            try {
                // A single item is centered at a fixed zoom of 17, since bounds around one point
                // have no extent.
                if (mItems.length() == 1) {
                    JSONObject item = mItems.optJSONObject(0);
                    JSONObject geolocation = item.optJSONObject("geolocation");
                    LatLng coord = new LatLng(geolocation.optDouble("lat"), geolocation.optDouble("lon"));

                    mPendingCameraUpdate = CameraUpdateFactory.newLatLngZoom(coord, 17);
                }
                else {
                    // The 50 px padding keeps markers at the edge away from the border.
                    mPendingCameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 50);
                }

                // A bounds-based move throws before the map has a size; the catch then defers the
                // move.
                mMap.animateCamera(mPendingCameraUpdate, 600, null);
                mPendingCameraUpdate = null;
            }
            catch (Exception e) {
                // Map not laid out yet: apply the camera update on the first camera change
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    public void onCameraChange(CameraPosition position) {
                        // Applies the saved move once and then removes itself, so later camera
                        // changes by the user are not overridden.
                        if (mPendingCameraUpdate != null) {
                            mMap.animateCamera(mPendingCameraUpdate, 600, null);
                            mPendingCameraUpdate = null;
                            mMap.setOnCameraChangeListener(null);
                        }
                    }
                });
            }

            // A missing mapType reads as an empty string and falls through to the normal map.
            switch (mData.optString("mapType", "")) {
                case "sa": mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE); break;
                case "hy": mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID); break;
                default: mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }

        }

    }

    public void saveCamera() {
        if (mMap != null) {
            // Saved so that the next prepare restores this view instead of jumping to the user's
            // location.
            mCamera = mMap.getCameraPosition();
        }
    }

    public void resume() {

        if (mMap != null) {
            // Does nothing at all until the map is ready; after that it resumes the fragment's map
            // and redraws from the current arrays.
            mMapView.onResume();
            update();
        }

    }

    public MapFragment getMapView() {
        return mMapView;
    }

    public int getMapType() {
        // Valid only after onMapReady, because mMap is used here without a null check.
        return mMap.getMapType();
    }

    public void setMapType(int type) {
        mMap.setMapType(type);
    }

    private void init() {

        if (!mInitialized) {
            // The map arrives asynchronously, so the listeners, prepare and update all wait for
            // this callback.
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    mMap = googleMap;

                    if (mMap != null) {
                        mInitialized = true;

                        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                // Finds the item this marker was drawn for.
                                JSONObject item = mMapMarkers.get(marker);

                                boolean result = false;

                                String title = Tools.clearString(item.optString("title"));
                                String message = Tools.clearString(item.optString("msg"));
                                String link = Tools.clearString(item.optString("link"));

                                // A marker with a link but no title or message has no info window
                                // to show, so the tap opens the link at once. Returning true
                                // consumes the tap; returning false lets the map show the info
                                // window and center the marker.
                                if (title.isEmpty() && message.isEmpty() && !link.isEmpty()) {
                                    // Go to link
                                    mAppFragment.goToContent(link);
                                    result = true;
                                }

                                return result;
                            }
                        });

                        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                JSONObject item = mMapMarkers.get(marker);

                                String link = Tools.clearString(item.optString("link"));

                                // A tap on the info window follows the item's link when it has
                                // one.
                                if (!link.isEmpty()) {
                                    // Go to link
                                    mAppFragment.goToContent(link);
                                }
                            }
                        });

                    }

                    // prepare must come first, because it creates mMapMarkers, which update then
                    // fills.
                    prepare();
                    update();

                }
            });
        }

    }

    private void getExternalSources(JSONArray externalSources) {

        if (externalSources != null) {

            // Filled into copies, so that the content's own arrays, which the app keeps, stay as
            // they are for the next map over it.
            mItems = copyOf(mItems);
            mTracks = copyOf(mTracks);

            for (int i = 0; i < externalSources.length(); i++) {

                // Each entry is read as a content id string; an id that yields no content is
                // skipped.
                JSONObject content = mAppFragment.getApp().getContent((String) externalSources.opt(i), false);

                if (content != null) {

                    JSONObject additionalData = content.optJSONObject("data");

                    // External items and tracks are appended after the map's own. For example, 2
                    // own items plus 3 external ones give 5 markers.
                    if (additionalData.has("items")) {

                        // Null when the map's own data had no array for this key.
                        if (mItems == null) {
                            mItems = new JSONArray();
                        }

                        JSONArray items = additionalData.optJSONArray("items");
                        for (int j = 0; j < items.length(); j++) {
                            mItems.put(items.opt(j));
                        }

                    }

                    if (additionalData.has("tracks")) {
                        if (mTracks == null) {
                            mTracks = new JSONArray();
                        }

                        JSONArray tracks = additionalData.optJSONArray("tracks");
                        for (int j = 0; j < tracks.length(); j++) {
                            mTracks.put(tracks.opt(j));
                        }
                    }

                }

            }

        }

    }

    private static JSONArray copyOf(JSONArray array) {

        // Stays null for null input, so a missing tracks array stays missing.
        JSONArray copy = null;

        if (array != null) {
            copy = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                // Shallow: the new array holds the same element objects, and only the arrays
                // themselves are separate.
                copy.put(array.opt(i));
            }
        }

        return copy;

    }

    private boolean checkLocationPermission() {

        boolean granted = true;

        // Below Android M, permissions are granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }

        return granted;

    }

}
