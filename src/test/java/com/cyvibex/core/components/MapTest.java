/*
 * Robolectric tests of the Map component. A map content draws markers and polylines from its items
 * and from an external source; a marker with a title opens its info window, and one with only a
 * link opens that content. Back returns to the same inner MapFragment without adding items a
 * second time. With no saved camera, a new Map starts at the last known GPS location at zoom 12.
 * The map helper gets the GoogleMap by running the getMapAsync callback on the main looper.
 */
package com.cyvibex.core.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.cyvibex.Stubs;
import com.cyvibex.core.R;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.fragments.TextFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * The result is stored in an array because a lambda cannot assign a local variable; it stays
     * null if the callback never runs.
     */
    private static GoogleMap map(MapFragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // Idling the main looper runs the pending callback before the value is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void mapContentShowsItemsAndTracks() throws Exception {
        // This class has no Stubs rule, so it starts the server itself and stops it in finally.
        Stubs.start();
        try {
            AppActivity activity = Stubs.openApp("-demmp");
            // The map is a child fragment of the content fragment, found under R.id.map.
            MapFragment inner = (MapFragment) Stubs.content(activity).getChildFragmentManager().findFragmentById(R.id.map);
            GoogleMap map = map(inner);
            List<Marker> markers = map.getMarkers();
            assertEquals(4, markers.size());
            assertEquals("Town Hall", markers.get(0).getTitle());
            assertEquals("Plaza Mayor 1", markers.get(0).getSnippet());
            assertEquals(new LatLng(40.4172, -3.7050), markers.get(1).getPosition());
            // The third marker has no title; its item only links to another content.
            assertNull(markers.get(2).getTitle());
            assertEquals("Puerta del Sol", markers.get(3).getTitle()); // from the external source demmpx
            // Two tracks are drawn, and the first has 3 points.
            assertEquals(2, map.getPolylines().size());
            assertEquals(3, map.getPolylines().get(0).getPoints().size());
            assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
            // a marker with a title opens its info window; one with only a link goes to it
            assertFalse(map.clickMarker(markers.get(0)));
            // In a marker click listener, false leaves the default info window behaviour in place
            // and true means the click was handled; the linked marker is handled by opening its
            // content.
            assertTrue(map.clickMarker(markers.get(2)));
            Stubs.await(() -> Stubs.content(activity) instanceof TextFragment);
            assertTrue(Stubs.content(activity) instanceof TextFragment);

            // Back shows the map again over the same app, in the same inner fragment: it keeps its count.
            activity.onBackPressed();
            Stubs.await(() -> !(Stubs.content(activity) instanceof TextFragment));
            // assertSame shows that the same inner fragment was kept, not replaced.
            assertSame(inner, Stubs.content(activity).getChildFragmentManager().findFragmentById(R.id.map));
            GoogleMap again = map(inner);
            // The counts are still 4 and 2, so returning to the map did not add its items again.
            assertEquals(4, again.getMarkers().size());
            assertEquals(2, again.getPolylines().size());
        } finally {
            Stubs.stop();
        }
    }

    @Test
    public void withoutSavedCameraTheMapStartsAtTheLastLocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted so that the component may read the location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.4);
        location.setLongitude(-3.7);
        // The provider is enabled and given a last known location at 40.4, -3.7.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // A standalone MapFragment that is not attached to any activity.
        MapFragment fragment = MapFragment.newInstance();
        List<CameraPosition> cameras = new ArrayList<>();
        // The listener is registered before the Map is created, so index 0 holds the first camera
        // move.
        map(fragment).setOnCameraChangeListener(cameras::add);
        // An empty JSONObject gives no items; the last argument is passed as null.
        new Map(app, fragment, new JSONObject(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // prepare() moves the camera first; update() then fits it to the (no) items
        assertEquals(new LatLng(40.4, -3.7), cameras.get(0).target);
        // The first camera is the last location at zoom exactly 12, checked with a delta of 0.
        assertEquals(12f, cameras.get(0).zoom, 0);
    }
}
