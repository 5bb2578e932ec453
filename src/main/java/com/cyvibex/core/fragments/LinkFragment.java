/*
 * Shows a configured URL in a WebView with back and forward buttons, a load progress bar and a
 * menu action that opens the same URL in an outside app. newInstance reads url, hideControls and
 * external from the content data. onCreateView wires the buttons and WebView clients, then starts
 * the load. Each link clicked in the page goes first to LinkToContent. Page-load callbacks keep
 * the button bar and progress bar in step, and hideControls removes the bar again when there is no
 * back history.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cyvibex.core.R;
import com.cyvibex.core.interfaces.MainActivityInterface;
import com.cyvibex.core.model.App;
import com.cyvibex.core.tools.LinkToContent;

import org.json.JSONObject;

public class LinkFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    //region Properties
    private String mUrl;
    /**
     * When true, the button bar is hidden only while the WebView has no back history; it still
     * appears during every page load.
     */
    private boolean mHideControls;
    private boolean mExternal;
    private App mApp;
    private WebView mWebView;
    private LinearLayout mLayoutButtons;
    private ProgressBar mProgressBar;
    private Button mButtonBack;
    private Button mButtonForward;
    //endregion

    //region Static Constructor
    public static LinkFragment newInstance(JSONObject content, AppFragment appFragment) {
        LinkFragment f = new LinkFragment();
        f.configure(content, appFragment);
        // configure must run first because getData reads what it stores; optBoolean gives false
        // for an absent key, so controls show and the link is navigable by default.
        f.mHideControls = f.getData().optBoolean("hideControls");
        f.mExternal = f.getData().optBoolean("external");
        f.mUrl = f.getData().optString("url");
        f.mApp = appFragment.getApp();
        return f;
    }
    //endregion

    //region Fragment Overrides
    @Override
    public void onResume() {
        super.onResume();
        // The menu is only requested once the fragment resumes, so the open item is added from
        // then on.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(Menu.NONE, R.id.action_link_open, Menu.NONE, getText(R.string.link_open));
        item.setIcon(R.drawable.ic_menu_open_external)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_link, container, false);

        mWebView = (WebView) rootView.findViewById(R.id.webView);
        mLayoutButtons = (LinearLayout) rootView.findViewById(R.id.layoutControls);
        mButtonBack = (Button) rootView.findViewById(R.id.buttonBack);
        mButtonForward = (Button) rootView.findViewById(R.id.buttonForward);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        getAppFragment().getApp().getTheme().configureLinkButtons(mLayoutButtons, mApp);

        // Set actions
        mButtonBack.setOnClickListener(v -> {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
                hideControls();
            }
        });

        mButtonForward.setOnClickListener(v -> {
            if (mWebView != null && mWebView.canGoForward()) {
                mWebView.goForward();
            }
        });

        if (mHideControls) {
            mLayoutButtons.setVisibility(View.GONE);
        }

        // Set web view basic settings
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);

        // Set web view clients
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The title can arrive after the fragment has left its activity, hence the null
                // check; the host activity must implement MainActivityInterface or the cast fails.
                if (getActivity() != null)
                    ((MainActivityInterface) getActivity()).getToolbar().setSubtitle(title);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView loading the URL itself, so LinkToContent
                // decides per link whether it opens as app content; false lets the page navigate
                // normally.
                return LinkToContent.openContentFromUrl(url, getAppFragment());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shown on every load even with hideControls set; onPageFinished decides whether
                // the bar goes again.
                mLayoutButtons.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.INVISIBLE);
                mButtonBack.setEnabled(view.canGoBack());
                mButtonForward.setEnabled(view.canGoForward());
                // Disabled buttons are drawn at half opacity, enabled ones fully opaque.
                mButtonBack.setAlpha(mButtonBack.isEnabled() ? 1.0f : 0.5f);
                mButtonForward.setAlpha(!mButtonForward.isEnabled() ? 0.5f : 1.0f);
                hideControls();
            }
        });

        mWebView.loadUrl(mUrl);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_link_open) {
            Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            startActivity(openURL);
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Boolean createNavigableFragment() {
        // External links report false, the same answer MailFragment gives alongside its own
        // startPendingIntent.
        return !mExternal;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        getAppFragment().startActivity(openURL);
    }
    //endregion

    //region Utilities
    private void hideControls() {
        // Reads mWebView, so it only works after onCreateView. Example: hideControls true on the
        // first page gives canGoBack false and the bar is removed; after one followed link
        // canGoBack is true and it stays.
        if (!mWebView.canGoBack() && mHideControls) {
            mLayoutButtons.setVisibility(View.GONE);
        }
    }
    //endregion
}
