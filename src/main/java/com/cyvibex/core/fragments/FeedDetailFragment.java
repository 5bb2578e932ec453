/*
 * Shows one feed entry as HTML in a WebView. A page template from a raw resource is first themed
 * by the app. Its %@(...) placeholders are then replaced with the entry's title, text, link, image
 * and publish date. The inflated root view must itself be the WebView, since it is cast directly.
 * If the template resource is empty, nothing is loaded and the WebView stays blank.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyvibex.core.R;
import com.cyvibex.core.tools.Tools;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

public class FeedDetailFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    static public FeedDetailFragment newInstance(JSONObject content, AppFragment appFragment) {
        FeedDetailFragment f = new FeedDetailFragment();
        f.configure(content, appFragment);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed_detail, container, false);
        
        WebView webView = (WebView) rootView;
        WebSettings settings = webView.getSettings();
        // The page needs no script, and the feed's own markup is shown as it comes.
        settings.setJavaScriptEnabled(false);

        InputStream is = getResources().openRawResource(R.raw.feed_detail);
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // resource as a single string.
        Scanner s = new Scanner(is, "utf-8").useDelimiter("\\A");
        
        if (s.hasNext()) {
            String html = s.next();
            html = getAppFragment().getApp().getTheme().configureFeedDetailHtml(html, getAppFragment().getApp());
            String image;

            // Without an entry image, the app's image URL pattern is formatted with 960 and 300 as
            // a fallback.
            if (!getData().optString("image").isEmpty()) {
                image = getData().optString("image");

            } else {
                image = String.format(getAppFragment().getApp().getImageUrl(), 960, 300);
            }

            // Title, link and image are HTML-encoded before insertion; "description" is inserted
            // without encoding.
            html = html.replace("%@(title)", TextUtils.htmlEncode(getData().optString("title")));
            html = html.replace("%@(text)", getData().optString("description"));
            html = html.replace("%@(link)", TextUtils.htmlEncode(getData().optString("link"))).replace("%@(image)", TextUtils.htmlEncode(image));

            //Date
            switch (getData().optString("pubDateDisplay")) {
                // Any value other than "d" or "t", including a missing key, falls to the
                // date-and-time format; a missing pubDate is read as 0.
                case "dt":
                default:
                    html = html.replace("%@(date)", Tools.timestampToDateTimeString(getData().optLong("pubDate")));
                    break;

                case "d":
                    html = html.replace("%@(date)", Tools.timestampToDateString(getData().optLong("pubDate")));
                    break;

                case "t":
                    html = html.replace("%@(date)", Tools.timestampToTimeString(getData().optLong("pubDate")));
                    break;
            }

            webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
        }
        // Closing the Scanner also closes the raw resource stream it wraps.
        s.close();

        return rootView;
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {
    }
}
