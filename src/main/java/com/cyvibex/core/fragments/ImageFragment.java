/*
 * Shows a single server image in a zoomable view fitted to the screen. When the content data has a
 * non-empty "link", a single tap navigates there through AppFragment. The image name and link are
 * read once in newInstance.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvibex.core.R;
import com.cyvibex.core.model.Server;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import org.json.JSONObject;

/**
 * Image screen fragment.
 * Uses a touch zoom view.
 */
public class ImageFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {
    private String mImage;
    private String mLink;

    public static ImageFragment newInstance(JSONObject content, AppFragment appFragment) {
        ImageFragment f = new ImageFragment();
        f.configure(content, appFragment);
        // optString returns "" for a missing key, so neither field is null and the isEmpty check
        // in onCreateView is enough.
        f.mImage = f.getData().optString("image");
        f.mLink = f.getData().optString("link");
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_image, container, false);
        ImageViewTouch imageView = (ImageViewTouch) rootView.findViewById(R.id.imageView);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // mImage is a resource name, not a URL; it is appended to the server's image path.
        ImageLoader.getInstance().displayImage(Server.SERVER_APP_URL + "resource/image/" + mImage, imageView);
        if (! mLink.isEmpty()) {
            imageView.setSingleTapListener(
                    () -> getAppFragment().goToContent(mLink)
            );
        }
        return rootView;
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {}
}
