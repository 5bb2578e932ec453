/*
 * Builds an email-compose request to a configured address with optional CC addresses and opens it
 * through a system chooser; it has no view, reports false from createNavigableFragment and does
 * its work in startPendingIntent.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    //region Properties
    private String mEmail;
    /**
     * A missing or non-array cc value leaves this null, which getCc turns into an empty array.
     */
    private JSONArray mCc;
    //endregion

    //region Static Constructor
    public static MailFragment newInstance(JSONObject content, AppFragment appFragment) {
        MailFragment f = new MailFragment();
        f.configure(content, appFragment);
        f.mEmail = f.getData().optString("email");
        f.mCc = f.getData().optJSONArray("cc");
        return f;
    }
    //endregion

    //region Properties
    private String[] getCc() {
        if (mCc == null)
            return new String[0];
        // Copies each entry as a string, so ["a","b"] becomes a two-element array.
        String[] cc = new String[mCc.length()];
        for (int i = 0; i < mCc.length(); i++)
            cc[i] = mCc.optString(i);
        return cc;
    }
    //endregion

    //region Fragment Overrides
    @Override
    public Boolean createNavigableFragment() {
        return false;
    }

    @Override
    public void startPendingIntent(Activity activity) {
        Intent openMail = new Intent(Intent.ACTION_SEND);
        // message/rfc822 narrows the chooser to apps that handle email messages.
        openMail.setType("message/rfc822");
        openMail.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmail});
        openMail.putExtra(Intent.EXTRA_CC, getCc());
        getAppFragment().startActivity(Intent.createChooser(openMail, null));
    }
    //endregion
}
