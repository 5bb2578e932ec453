package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyvibex.core.R;

import org.json.JSONObject;

/**
 * Plays a YouTube or Vimeo video, either inside a WebView or by handing it off to the service's
 * app.
 */
public class VideoFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    private WebView mWebView;
    private String mVideo, mService;
    // indicador para cargar el video en webview en lugar de abrir la aplicacion del servicio
    private Boolean mLoadInView = false;

    public static VideoFragment newInstance(JSONObject content, AppFragment appFragment) {
        VideoFragment f = new VideoFragment();
        f.configure(content, appFragment);
        f.mService = f.getData().optString("service");
        f.mVideo = f.getData().optString("video");

        // The default content always plays in view, as does any video whose service app is not
        // installed. For any other service, mLoadInView stays false, and startPendingIntent does
        // nothing.
        switch (f.mService) {
            case "youtube":
                // en youtube, si esta contenido es el principal, la app de youtube no se tiene que
                // abrir por el intent.
                f.mLoadInView = f.getAppFragment().getApp().getDefaultContentId().equals(f.getContentId()) ||
                                ! f.isAppInstalled("com.google.android.youtube");
                break;
            case "vimeo":
                // en vimeo, si esta contenido es el principal, la app de vimeo no se tiene que abrir
                // por el intent.
                f.mLoadInView = f.getAppFragment().getApp().getDefaultContentId().equals(f.getContentId()) ||
                                ! f.isAppInstalled("com.vimeo.android.videoapp");
                break;
        }
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);
        mWebView = (WebView) rootView;

        //activar JavaScript en webView
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());

        // cargar el video con el servicio
        switch (mService) {
            case "youtube":
                // youtube
                mWebView.loadUrl("http://www.youtube.com/watch?v="+mVideo);
                break;
            case "vimeo":
                // vimeo
                mWebView.loadUrl("http://vimeo.com/"+mVideo);
                break;
        }

        return rootView;
    }

    /**
     * If no app handles the vnd.youtube URI, playback falls back to in-view. The flag only changes
     * what later createNavigableFragment calls return.
     */
    public void playYoutube(String link) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + link));
            getAppFragment().getActivity().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            mLoadInView = true;
        }

    }

    @JavascriptInterface
    public void playVimeo(String link){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://player.vimeo.com/video/" + link));
            getAppFragment().getActivity().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            mLoadInView = true;
        }
    }

    //Metodo para revisar si una aplicacion esta instalada
    private boolean isAppInstalled(String packageName) {
        // A package with no launch intent counts as not installed. The hosting activity must
        // already be attached when newInstance runs.
        return(getAppFragment().getActivity().getPackageManager().getLaunchIntentForPackage(packageName) != null);
    }

    /**
     * Returns mLoadInView as set in newInstance, or as changed by a failed hand-off.
     */
    @Override
    public Boolean createNavigableFragment() {
        // si se tiene que cargar el video en webview como contenido
        return mLoadInView;
    }

    /**
     * Only the two known services start an activity; any other service value does nothing.
     */
    @Override
    public void startPendingIntent(Activity activity) {
        // crear el intent
        switch (mService) {
            case "youtube":
                // youtube
                Intent intentYoutube = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + mVideo));
                getAppFragment().getActivity().startActivity(intentYoutube);
                break;
            case "vimeo":
                // vimeo
                Intent intentVimeo = new Intent(Intent.ACTION_VIEW, Uri.parse("http://player.vimeo.com/video/" + mVideo));
                getAppFragment().getActivity().startActivity(intentVimeo);
                break;
        }
    }
}
