/*
 * Shows the content's "text" field inside the rich_text HTML template from raw resources, after
 * the theme has styled the template. Link taps go only to LinkToContent; any URL it does not take
 * is loaded by the WebView itself.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvibex.core.R;
import com.cyvibex.core.tools.LinkToContent;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

public class TextFragment extends BaseContentFragment implements FragmentFactory.ContentFragment  {

    private String mText;

    public static TextFragment newInstance(JSONObject content, AppFragment appFragment) {
        TextFragment f = new TextFragment();
        f.configure(content, appFragment);

        f.mText = f.getData().optString("text");
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_text, container, false);

        WebView webView = (WebView) rootView;

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // False, when the URL is not in-app content, lets the WebView navigate to it in
                // place.
                return LinkToContent.openContentFromUrl(url, getAppFragment());
            }
        });

        // habilitar JavaScript en web view
        webView.getSettings().setJavaScriptEnabled(true);

        // cargar la plantilla HTML desde un recurso
        InputStream is = getResources().openRawResource(R.raw.rich_text);
        // "\\A" matches only at the start of input, so next() returns the whole template as one
        // token.
        Scanner s = new Scanner(is, "utf-8").useDelimiter("\\A");

        // An empty resource gives no token, and the WebView is left blank.
        if (s.hasNext()) {
            String html = s.next();
            // configurar el html para el estilo y adicionar el texto
            html = getAppFragment().getApp().getTheme().configureTextHtml(html);
            // Every "%@" is replaced with the text as-is, so the text is treated as HTML; a
            // missing field gives "" from optString.
            html = html.replace("%@", mText);

            // cargar el texto
            webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
        }
        // Closing the Scanner also closes the raw resource stream.
        s.close();

        return rootView;
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) { }
}
