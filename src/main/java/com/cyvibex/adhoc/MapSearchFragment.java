/*
 * Centres a map on the device's last known location and marks the apps that a D1000 search around
 * that point returns. onViewCreated asks for the map asynchronously. onMapReady then reads the
 * location, moves the camera and hands the search to MainActivity. The search callback redraws the
 * markers from Server's last search result. mMarkers links each marker to its app so that a click
 * on an info window opens that app, and it is rebuilt together with the map on every result.
 */
package com.cyvibex.adhoc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.cyvibex.core.model.App;
import com.cyvibex.core.model.Server;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

/**
 * Apps near the device's last known location, one marker each. A marker's info window opens the
 * app.
 */
public class MapSearchFragment extends MapFragment implements OnMapReadyCallback {
    /**
     * Written only by the search callback and read by the info-window listener. It is cleared
     * together with the map, so no marker from an earlier result stays linked to an app.
     */
    private HashMap<Marker, App> mMarkers = new HashMap<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMapAsync(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setTitle(getString(R.string.menu_search_map));
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // As components/Map gets it: the best enabled provider's last fix.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        String bestProvider = locationManager.getBestProvider(new Criteria(), true);
        // Before Android M, permissions are granted at install, so only later versions are checked
        // at run time.
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // No enabled provider and a missing permission both end as a null location, and
        // getLastKnownLocation is not called in either case.
        Location location = bestProvider != null && granted ? locationManager.getLastKnownLocation(bestProvider) : null;
        if (location == null) {
            ((MainActivity) getActivity()).showMessage(R.string.dialog_error_gps);
            // Without a fix the camera does not move and no search is made, so the map stays empty
            // apart from the error message.
            return;
        }

        // Zoom level 14 around the fix.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14));
        // The listener looks the marker up in mMarkers when the click happens, so it sees the
        // markers of the latest result. The public id is passed with an "@" prefix.
        map.setOnInfoWindowClickListener(marker -> ((MainActivity) getActivity()).openApp("@" + mMarkers.get(marker).getPublicId()));

        Server.SearchConfiguration searchConfiguration = new Server.SearchConfiguration();
        searchConfiguration.lat = location.getLatitude();
        searchConfiguration.lon = location.getLongitude();
        searchConfiguration.distance = Server.SearchConfiguration.Distance.D1000;
        ((MainActivity) getActivity()).search(this, searchConfiguration, () -> {
            // The callback may run more than once. Clearing the map and the marker table first
            // keeps the markers of an older result from piling up.
            map.clear();
            mMarkers.clear();
            for (App app : Server.getInstance().getLastSearchResult()) {
                // Apps without coordinates are left off the map.
                if (app.getLatLng() != null) {
                    Marker marker = map.addMarker(new MarkerOptions().position(app.getLatLng())
                            .title(app.getTitle()).snippet(app.getDistance()));
                    mMarkers.put(marker, app);
                }
            }
        });
    }
}
