/*
 * Renders the HTML from the content's "html" field in a WebView with JavaScript and DOM storage
 * turned on. Each link tap goes first to LinkToContent for in-app content and otherwise to an
 * external ACTION_VIEW activity. onDestroyView saves the scroll position in mSavedState, and
 * onViewCreated restores it when this same fragment instance builds its view again.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvibex.core.R;
import com.cyvibex.core.tools.LinkToContent;

import org.json.JSONObject;

public class SourceFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {
    private WebView mWebView;
    private String mCode;
    /**
     * Held on the fragment instance rather than in savedInstanceState, so it survives the view
     * being rebuilt but not the fragment being recreated.
     */
    private Bundle mSavedState = null;

    public static SourceFragment newInstance(JSONObject content, final AppFragment appFragment) {
        SourceFragment f = new SourceFragment();
        f.configure(content, appFragment);
        f.mCode = f.getData().optString("html");
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_source, container, false);
        mWebView = (WebView) rootView;

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself.
                boolean handled;

                // enlace a contenido
                if (LinkToContent.openContentFromUrl(url, getAppFragment()))
                    handled = true;
                else {
                    try {
                        // enlace externo
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        getAppFragment().startActivity(intent);
                        handled = true;
                    } catch (Exception e) {
                        // When no activity accepts the URL, returning false lets the WebView
                        // navigate to it in place.
                        handled = false;
                    }
                }

                return handled;
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // habilitar el almacenamiento DOM (local storage)
        webSettings.setDomStorageEnabled(true);

        // cargar el codigo HTML del contenido
        mWebView.loadDataWithBaseURL("", mCode, "text/html", "utf-8", null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // restaurar la posicion
        if (mSavedState != null) {
            // Null on first display; the values come from onDestroyView, which runs before this
            // fragment's view is rebuilt.
            mWebView.scrollTo(mSavedState.getInt("x"), mSavedState.getInt("y"));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // guardar la posicion relativa del scroll antes de destruir
        if (mSavedState == null) {
            mSavedState = new Bundle();
        }
        // Absolute pixel offsets from the old WebView, reapplied to the new one by onViewCreated.
        mSavedState.putInt("x", mWebView.getScrollX());
        mSavedState.putInt("y", mWebView.getScrollY());
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) { }
}
