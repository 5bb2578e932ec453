package com.cyvibex.core.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvibex.core.R;

import org.json.JSONObject;

/**
 * Shown in place of a content that can't be shown, such as one of an unknown kind.
 */
public class ErrorFragment extends BaseContentFragment implements FragmentFactory.ContentFragment {

    /**
     * A content without data (or none at all) is not configured, since configure reads its title.
     */
    public static ErrorFragment newInstance(JSONObject content, AppFragment appFragment) {
        ErrorFragment f = new ErrorFragment();
        if (content != null && content.optJSONObject("data") != null) {
            f.configure(content, appFragment);
        }
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setText(R.string.content_error);
        return textView;
    }

    @Override
    public Boolean createNavigableFragment() {
        return true;
    }

    @Override
    public void startPendingIntent(Activity activity) {
    }
}
