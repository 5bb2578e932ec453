/*
 * Content with no page of its own: newInstance reads "phoneNumber" from the data object, and
 * startPendingIntent opens the dialer prefilled with that number.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

public class CallFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {
    private String mPhone;

    static public CallFragment newInstance(JSONObject content, AppFragment appFragment) {
        CallFragment f = new CallFragment();
        f.configure(content, appFragment);

        //Phone number
        f.mPhone = f.getData().optString("phoneNumber");

        return f;
    }

    @Override
    public Boolean createNavigableFragment() {
        return false;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        // ACTION_DIAL only puts the number in the dialer and does not place the call; a missing
        // number yields a bare "tel:" URI.
        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mPhone));
        getAppFragment().startActivity(i);
    }
}
