/*
 * Has no view of its own: it reports itself as non-navigable, so FragmentFactory calls
 * startPendingIntent, which starts GiActivity with the content data's "key" as OWNER_ID.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;

import com.cyvibex.core.activity.GiActivity;
import com.cyvibex.core.base.DataHolder;

import org.json.JSONObject;

/**
 * Fragment that launches GiActivity instead of showing its own view.
 */
public class GiLauncherFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {
    private String mKey;

    public static GiLauncherFragment newInstance(JSONObject content, AppFragment appFragment) {
        GiLauncherFragment f = new GiLauncherFragment();
        f.configure(content, appFragment);
        f.mKey = f.getData().optString("key");
        return f;
    }

    @Override
    public Boolean createNavigableFragment() {
        return false;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        // The app is stored in DataHolder before the activity starts, so it is handed over outside
        // the Intent extras.
        DataHolder.setData(getAppFragment().getApp());
        Intent i = new Intent(getAppFragment().getActivity(), GiActivity.class);
        i.putExtra(GiActivity.OWNER_ID, mKey);
        getAppFragment().startActivity(i);
    }
}
