/*
 * Checks Server's URL helpers on a Server from initInstance, and the exact JSON text that
 * Server.SearchConfiguration builds from its public fields.
 */
package com.cyvibex.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerAddressTest {

    @Test
    public void showcaseAddresses() {
        Server server = Server.initInstance(RuntimeEnvironment.getApplication());
        assertTrue(server.isValidUrl("https://www.showcase.example/@demo"));
        assertTrue(server.isValidUrl("http://showcase.example/es/-demim"));
        // Accepted paths start with @ or -, after an optional language segment such as es; a bare
        // /demo and another host are rejected.
        assertFalse(server.isValidUrl("https://www.showcase.example/demo"));
        assertFalse(server.isValidUrl("https://www.elsewhere.example/@demo"));

        // The es segment is skipped and the accent dropped, so @café gives @cafe; another host
        // gives an empty string, not null.
        assertEquals("@cafe", server.getAppIdFromUrl("https://www.showcase.example/es/@café"));
        assertEquals("-demim", server.getAppIdFromUrl("https://showcase.example/-demim"));
        assertEquals("", server.getAppIdFromUrl("https://www.elsewhere.example/@demo"));
        assertEquals("example", server.getDomain("https://www.showcase.example/@demo"));
        assertNull(server.getDomain("https://www.showcase.example/"));

        assertTrue(server.isGooglePlayRedirect("https://go.showcase.example/demo1"));
        // A trailing slash after the id is enough to fail.
        assertFalse(server.isGooglePlayRedirect("https://go.showcase.example/demo1/"));
        assertFalse(server.isGooglePlayRedirect("https://www.showcase.example/@demo"));
    }

    @Test
    public void searchConfigurationJson() {
        Server.SearchConfiguration config = new Server.SearchConfiguration();
        config.lat = 40.5;
        // With only lat set, text is written as empty and parentId is left out. The options carry
        // beginning false and where ALL, and geo stays empty.
        assertEquals("{\"text\":\"\",\"options\":{\"beginning\":false,\"where\":\"ALL\"},\"geo\":{}}", config.toJson().toString());

        config.text = "bar";
        config.beginning = true;
        config.where = Server.SearchConfiguration.Where.TAG;
        config.lon = -3.5;
        config.distance = Server.SearchConfiguration.Distance.D500;
        config.parentId = "u1";
        // Once filled in, parentId follows text, and geo holds lat, lon and dist, with the
        // Distance written by its name D500.
        assertEquals("{\"text\":\"bar\",\"parentId\":\"u1\",\"options\":{\"beginning\":true,\"where\":\"TAG\"},"
                + "\"geo\":{\"lat\":40.5,\"lon\":-3.5,\"dist\":\"D500\"}}", config.toJson().toString());
    }
}
