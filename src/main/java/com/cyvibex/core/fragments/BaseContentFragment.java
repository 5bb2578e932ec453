/*
 * Base for content screens: it holds a content JSON object and the AppFragment that owns it,
 * lazily exposes the object's "data" member, and derives a display title from it. configure must
 * run before the fragment is shown, because every lifecycle hook reads the stored content and
 * AppFragment. On resume it sets the host toolbar subtitle. On view creation it themes the root
 * view, using the app's theme or a fallback built from the configured base color. Both hooks then
 * pass the content to AppFragment.checkDefaultContentId, and the host activity must implement
 * MainActivityInterface because each hook casts it.
 */
package com.cyvibex.core.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.cyvibex.core.R;
import com.cyvibex.core.interfaces.MainActivityInterface;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.Theme;

import org.json.JSONObject;

public class BaseContentFragment extends Fragment {
    private JSONObject mContent;
    private AppFragment mAppFragment;
    private String mTitle;
    private JSONObject mData;

    public void configure(JSONObject content, AppFragment appFragment) {
        mContent = content;
        mAppFragment = appFragment;
        // getData already sees mContent here and caches its "data" object, so the content passed
        // to configure must carry a "data" object for this optString call to have something to
        // read.
        mTitle = getData().optString("title");
    }

    @Override
    public void onResume() {
        super.onResume();

        //Subtitle
        if (getAppFragment() != null && getAppFragment().getApp() != null) {
            // The subtitle is blanked only when this content is the app's default content and the
            // app hides the main content's title; any other content shows getTitle().
            if (getAppFragment().getApp().getDefaultContentId().equals(mContent.optString("id")) && getAppFragment().getApp().hiddenTitleMainContent()) {
                ((MainActivityInterface)getActivity()).getToolbar().setSubtitle("");
            } else {
                ((MainActivityInterface) getActivity()).getToolbar().setSubtitle(getTitle());
            }
        } else {
            ((MainActivityInterface) getActivity()).getToolbar().setSubtitle("");
        }

        //Set Default ContentId when is required
        if (mAppFragment != null && mContent != null) {
            // Called from onResume as well as onViewCreated, so it runs again each time the
            // fragment comes back to the foreground, not only on first display.
            mAppFragment.checkDefaultContentId(mContent);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view != null) {
            if (getAppFragment() != null && getAppFragment().getApp() != null) {
                // An app without a theme leaves the view untouched; the fallback theme below is
                // built only when there is no AppFragment or no app.
                if (getAppFragment().getApp().getTheme() != null) {
                    getAppFragment().getApp().configureTheme((MainActivityInterface) getActivity());
                    getAppFragment().getApp().getTheme().configureRootView(view);
                }
            } else {
                Theme theme = new Theme(
                    (MainActivityInterface) getActivity(),
                    Config.getInstance().getBaseColor()
                );
                theme.configureRootView(view);
            }
        }

        //Set Default ContentId when is required
        if (mAppFragment != null && mContent != null) {
            mAppFragment.checkDefaultContentId(mContent);
        }
    }

    public JSONObject getContent() {
        return mContent;
    }

    public String getContentId() {
        return mContent.optString("id");
    }

    public AppFragment getAppFragment() {
        return mAppFragment;
    }

    public JSONObject getData() {
        // Filled once from mContent's "data" member and then reused on later calls.
        if (mData == null && mContent != null) {
            mData = mContent.optJSONObject("data");
        }

        return mData;
    }

    public String getTitle() {
        // optString returns "" for a missing title and the text "null" for a JSON null, so both
        // count as no title and a per-kind resource string is used instead. For example, an empty
        // title with kind "im" returns content_image_title, while an unknown kind falls through
        // and returns mTitle as it is.
        if ((mTitle == null || mTitle.isEmpty() || mTitle.equals("null")) && mContent != null) {
            String kind = mContent.optString("kind");

            if (kind.equals("dl")) {
                return getString(R.string.content_detail_list_title);
            } else if (kind.equals("im")) {
                return getString(R.string.content_image_title);
            } else if (kind.equals("ig")) {
                return getString(R.string.content_image_gallery_title);
            } else if (kind.equals("lk")) {
                return getString(R.string.content_link_title);
            } else if (kind.equals("vd")) {
                return getString(R.string.content_video_title);
            } else if (kind.equals("ct")) {
                return getString(R.string.content_contact_title);
            } else if (kind.equals("tf")) {
                return getString(R.string.content_text_title);
            } else if (kind.equals("cf")) {
                return getString(R.string.content_contact_form_title);
            } else if (kind.equals("mp")) {
                return getString(R.string.content_map_title);
            }
        }

        return mTitle;
    }
}
