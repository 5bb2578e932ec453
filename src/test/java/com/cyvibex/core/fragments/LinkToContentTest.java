/*
 * Checks how the text content's WebView client routes URLs that are opened in it. A showcase URL
 * naming an app starts a new AppActivity, a showcase URL naming a content navigates in place, and
 * a URL on another host is left to the WebView.
 */
package com.cyvibex.core.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvibex.Stubs;
import com.cyvibex.core.activity.AppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkToContentTest {

    @Rule
    public final Stubs stubs = new Stubs();

    @Test
    public void showcaseLinksOpenContentsAndApps() throws Exception {
        AppActivity activity = Stubs.openApp("-demtf");
        WebView web = (WebView) Stubs.content(activity).getView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A true result means the client handled the URL itself; "@cafe" is passed on as the
        // public id extra.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.showcase.example/@cafe"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("@cafe", intent.getStringExtra(AppActivity.APP_PUBLIC_ID));

        // False leaves loading to the WebView, even though the path names a content, because the
        // host is not the showcase.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.demo.example/-demim"));

        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.showcase.example/-demim"));
        Stubs.await(() -> Stubs.content(activity) instanceof ImageFragment);
        assertTrue(Stubs.content(activity) instanceof ImageFragment);
        // Navigating within the app starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
