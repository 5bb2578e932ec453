/*
 * Turns a content descriptor into a fragment by switching on its "kind" code. When the kind is
 * missing or unknown, or when the matching newInstance throws, ErrorFragment is used instead. Each
 * result reports through ContentFragment whether it can sit in the fragment navigation. For
 * results that cannot, the factory posts their startPendingIntent call to run after a short delay
 * and returns null, so the caller has nothing to show.
 */
package com.cyvibex.core.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Content fragment factory.
 */
public class FragmentFactory {

    /**
     * Content fragment interface.
     */
    public interface ContentFragment {
        /**
         * @return True if it can be included in the fragment navigation; false if it must start a new activity.
         */
        Boolean createNavigableFragment();

        /**
         * Starts a new activity.
         * @param activity a parent activity
         */
        void startPendingIntent(Activity activity);
    }

    /**
     * Creates the appropriate content fragment according to the "kind" field.
     * @param content               content data
     * @param appFragment           parent container fragment
     * @return content fragment, may be null
     */
    public static Fragment newInstance(JSONObject content, AppFragment appFragment) {
        // Stays null for any kind not listed below, which triggers the ErrorFragment fallback.
        ContentFragment fragment = null;

        // Instantiates the content fragment by type
        try {
            // getString throws when "kind" is missing, and any exception thrown by a newInstance
            // call lands in the catch below. Either way fragment is left null.
            switch (content.getString("kind")) {
                case "dl":
                    fragment = DetailListFragment.newInstance(content, appFragment);
                    break;
                case "im":
                    fragment = ImageFragment.newInstance(content, appFragment);
                    break;
                case "ig":
                    fragment = ImageGalleryFragment.newInstance(content, appFragment);
                    break;
                case "lk":
                    fragment = LinkFragment.newInstance(content, appFragment);
                    break;
                case "ca":
                    fragment = CallFragment.newInstance(content, appFragment);
                    break;
                case "mt":
                    fragment = MailFragment.newInstance(content, appFragment);
                    break;
                case "vd":
                    fragment = VideoFragment.newInstance(content, appFragment);
                    break;
                case "ct":
                    fragment = ContactFragment.newInstance(content, appFragment);
                    break;
                case "tf":
                    fragment = TextFragment.newInstance(content, appFragment);
                    break;
                case "cf":
                    fragment = ContactFormFragment.newInstance(content, appFragment);
                    break;
                case "mp":
                    fragment = MapFragment.newInstance(content, appFragment);
                    break;
                case "rl":
                    fragment = RelationFragment.newInstance(content, appFragment);
                    break;
                case "fd":
                    fragment = FeedFragment.newInstance(content, appFragment);
                    break;
                case "fd.Detail":
                    fragment = FeedDetailFragment.newInstance(content, appFragment);
                    break;
                case "sc":
                    fragment = SourceFragment.newInstance(content, appFragment);
                    break;
                case "ly":
                    fragment = LayoutFragment.newInstance(content, appFragment);
                    break;
                case "pd":
                    fragment = PdfFragment.newInstance(content, appFragment);
                    break;
                case "ac":
                    fragment = ActionFragment.newInstance(content, appFragment);
                    break;
                case "gi":
                    fragment = GiLauncherFragment.newInstance(content, appFragment);
                    break;
            }

        } catch (Exception e) {
        }

        // If the content was not instantiated, display an error fragment
        if (fragment==null) {
            // This call is outside the try, so anything it throws reaches the caller.
            fragment = ErrorFragment.newInstance(content, appFragment);
        }

        Boolean navigable = fragment.createNavigableFragment();
        if (! navigable) {

            // Post a new intent
            final ContentFragment pendingFragment = fragment;
            // A Handler created without a Looper binds to the current thread's Looper, so this
            // needs a Looper thread. The 100 ms delay runs startPendingIntent after newInstance
            // has returned.
            Handler mHandler = new Handler();
            mHandler.postDelayed(() -> pendingFragment.startPendingIntent(appFragment.getActivity()), 100);
        }

        // Non-navigable fragments are never returned; their only effect is the posted intent.
        return navigable ? (Fragment) fragment : null;
    }
}
