/*
 * Checks values that App derives from its JSON: address text and location from the first address,
 * distance formatting, the logo image URL template, and content lookup by id together with its
 * visit log. The app helper wraps the given fields in an object whose publicId is demo.
 */
package com.cyvibex.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvibex.Stubs;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static App app(String json) {
        return new App("{\"publicId\":\"demo\"," + json + "}");
    }

    @Test
    public void addressAndLocationComeFromFirstAddress() {
        App full = app("\"addresses\":[{\"street\":\"Main\",\"number\":\"5\",\"floor\":\"2\",\"door\":\"B\",\"geolocation\":{\"lat\":40.5,\"lon\":-3.5},"
                + "\"zipCode\":{\"cities\":[{\"name\":\"Town\"}],\"province\":\"P\",\"state\":\"S\"}},{\"street\":\"Other\"}]");
        // Worked example: street and number, then floor and door after a comma and a dash, then
        // city, province, and state in parentheses. The second address is ignored.
        assertEquals("Main 5, 2 - B Town P (S)", full.getAddress());
        LatLng latLng = full.getLatLng();
        assertEquals(40.5, latLng.latitude, 0);
        assertEquals(-3.5, latLng.longitude, 0);

        // A non-numeric lat gives no location, while the address is still built from street and
        // number alone.
        App plain = app("\"addresses\":[{\"street\":\"Main\",\"number\":\"5\",\"geolocation\":{\"lat\":\"x\",\"lon\":1}}]");
        assertEquals("Main 5", plain.getAddress());
        assertNull(plain.getLatLng());
        assertEquals("", app("\"addresses\":[]").getAddress());
        assertNull(app("\"addresses\":[]").getLatLng());
    }

    @Test
    public void distanceInMetresBelowOneKm() {
        Locale locale = Locale.getDefault();
        // The US locale makes the decimal separator a dot; the old default is restored in finally.
        Locale.setDefault(Locale.US);
        try {
            // Below 1 km the value is shown in whole metres, so 0.25 becomes 250 m. Above that it
            // is shown in km with two decimals, so 3.456 becomes 3.46. With no distance the result
            // is empty.
            assertEquals("250 m", app("\"distance\":0.25").getDistance());
            assertEquals("3.46 km", app("\"distance\":3.456").getDistance());
            assertEquals("", app("\"x\":1").getDistance());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void imageUrlKeepsSizePlaceholders() {
        // The URL keeps two format placeholders for width and height, filled here with 120 and 80.
        assertEquals(Server.SERVER_APP_URL + "resource/thumbnail/lg/120/80",
                String.format(app("\"logo\":\"lg\"").getImageUrl(), 120, 80));
        assertEquals("", app("\"logo\":null").getImageUrl());
    }

    @Test
    public void contentIdFormsAndVisitLog() throws Exception {
        // This class has no Stubs rule, so the test starts and stops Stubs itself, stopping in
        // finally.
        Stubs.start();
        try {
            CyvibexCore.initialize(RuntimeEnvironment.getApplication());
            App app = app("\"default\":\"demdl\",\"contents\":{\"demdl\":{\"kind\":\"dl\"},\"demim\":{\"kind\":\"im\"}}");
            // "@demo" and "-demdl" both resolve to the default content. An unknown id returns
            // null.
            assertEquals("dl", app.getContent("@demo", true).optString("kind"));
            assertEquals("dl", app.getContent("-demdl", true).optString("kind"));
            assertEquals("im", app.getContent("-demim", true).optString("kind"));
            assertNull(app.getContent("-demzz", false));
            // Only demim may be logged: not the default content, and not the failed lookup. The
            // 300 ms sleep gives any extra log request time to arrive before they are counted.
            Stubs.await(() -> !Stubs.server.requests("log").isEmpty());
            Thread.sleep(300);
            List<String> log = Stubs.server.requests("log");
            assertEquals(1, log.size());
            assertTrue(log.get(0).contains("\"contentId\":\"demim\""));

            // Ownership is judged from the id alone: demzz passes with or without the dash even
            // though the app has no such content, while -cafmn does not.
            assertTrue(app.checkOwnContentId("-demim"));
            assertTrue(app.checkOwnContentId("demzz"));
            assertFalse(app.checkOwnContentId("-cafmn"));
        } finally {
            Stubs.stop();
        }
    }
}
