/*
 * Tests the near-me map screen. The device location comes from Robolectric's shadow
 * LocationManager with the fine location permission granted. With a last known GPS fix, the screen
 * sends one search request to the stub server with that position and a distance, and shows each
 * result as a marker whose info window opens the app. Without a fix it shows the GPS error dialog
 * and sends nothing.
 */
package com.cyvibex.adhoc;

import static com.cyvibex.adhoc.MainScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cyvibex.Stubs;
import com.cyvibex.core.activity.AppActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MapSearchFragmentTest {

    @Rule
    public final Stubs stubs = new Stubs();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Enables the GPS provider and returns its shadow so a test can set, or leave unset, the last
     * known location.
     */
    private static ShadowLocationManager gps() {
        ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return gps;
    }

    @Test
    public void nearbyAppsShownAsMarkers() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        // The fix is set before start so the screen finds it when it opens.
        gps().setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MainActivity main = start();
        click(main, R.id.menu_search_map);
        // A one-element array holds the map, because the callback lambda cannot assign a local
        // variable.
        GoogleMap[] map = new GoogleMap[1];
        ((MapSearchFragment) screen(main)).getMapAsync(m -> map[0] = m);
        Stubs.await(() -> map[0] != null && !map[0].getMarkers().isEmpty());

        String sent = Stubs.server.requests("search").get(0);
        // The request body must carry the fix's latitude and longitude and the distance "D1000".
        assertTrue(sent, sent.contains("\"lat\":40.4168") && sent.contains("\"lon\":-3.7038") && sent.contains("\"dist\":\"D1000\""));
        List<String> titles = new ArrayList<>();
        for (Marker marker : map[0].getMarkers()) {
            titles.add(marker.getTitle());
        }
        assertEquals(Arrays.asList("Café del Sol", "Demo Town Hall", "Museo de Arte"), titles);

        // Clicking the third marker's info window starts AppActivity for that app.
        map[0].clickInfoWindow(map[0].getMarkers().get(2));
        assertEquals("@museum", shadowOf(main).getNextStartedActivity().getStringExtra(AppActivity.APP_PUBLIC_ID));
    }

    @Test
    public void noLocationShowsDialog() throws Exception {
        // GPS is enabled but has no last known location, so no search is sent and the GPS error
        // dialog is shown.
        gps();
        MainActivity main = start();
        click(main, R.id.menu_search_map);
        Stubs.await(() -> dialog() != null);
        assertEquals(text(R.string.dialog_error_gps), dialog());
        assertTrue(Stubs.server.requests("search").isEmpty());
    }
}
