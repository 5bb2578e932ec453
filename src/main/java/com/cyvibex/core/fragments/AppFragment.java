/*
 * Loads one app by the id stored in mId, shows a progress dialog while it waits, then themes the
 * header, title and menu and swaps child content fragments into R.id.contentContainer. The first
 * layout pass starts the request, and serverCallback stores the result in mApp before calling
 * update and goToContent. goToContent commits the first content without a back-stack entry and
 * names every later entry with its content id. getLastContentId and onBackStackListener read those
 * names back, to restore content in onResume and to resize the header. mFirstContent decides
 * whether a transaction clears the back stack or is pushed onto it.
 */
package com.cyvibex.core.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flaviofaria.kenburnsview.KenBurnsView;
import com.koushikdutta.async.future.FutureCallback;
import com.cyvibex.core.R;
import com.cyvibex.core.helper.AppUI;
import com.cyvibex.core.interfaces.MainActivityInterface;
import com.cyvibex.core.model.App;
import com.cyvibex.core.model.AppList;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.Server;
import com.cyvibex.core.widget.DialogProgress;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class AppFragment extends BaseContentFragment {

    /**
     * Action and extra keys of the local broadcast that serverCallback sends after a successful
     * load, carrying the app's public id, title and main activity id.
     */
    public static final String APP_WILL_SHOW = "APP_WILL_SHOW";
    public static final String APP_WILL_SHOW_PUBLIC_ID = "APP_WILL_SHOW_PUBLIC_ID";
    public static final String APP_WILL_SHOW_TITLE = "APP_WILL_SHOW_TITLE";
    public static final String APP_WILL_SHOW_ACTIVITY = "APP_WILL_SHOW_ACTIVITY";

    /**
     * Set in onAttach only when the activity implements MainActivityInterface; while it stays
     * null, updateTitle does nothing.
     */
    private MainActivityInterface mActivity;
    private RelativeLayout mLayoutInfoContainer;
    private KenBurnsView mImageViewInfoBackground;
    TextView mTextViewInfo;

    private Menu mMenu;

    private DialogProgress myProgressDialog;

    /**
     * Registered in onResume and removed in onPause. After each back-stack change it takes the
     * name of the top entry, which goToContent sets to the content id, and resizes the header for
     * it. Nothing happens when the stack is empty or the name is null.
     */
    FragmentManager.OnBackStackChangedListener onBackStackListener = () -> {
        if (getFragmentManager()!=null && getFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1);
            String lastFragmentContentId = backEntry.getName();
            if (lastFragmentContentId != null) {
                checkDefaultId(lastFragmentContentId);
            }
        }
    };

    /**
     * Filled by nextContentToGo and consumed once by the next onResume, which shows it in place of
     * the restored back-stack entry.
     */
    private JSONObject mNextContentToGo = null;

    /**
     * The id is kept in a field rather than in an arguments Bundle; the first layout pass and the
     * retry handlers read it to request the app.
     */
    public static AppFragment newInstance(String id) {
        AppFragment f = new AppFragment();
        f.mId = id;
        return f;
    }

    String mId = null;
    App mApp = null;
    /**
     * Size of the header image measured on the first layout pass; it stays 0 until then, and
     * update formats it into the image URL.
     */
    private int mImageWidth = 0;
    private int mImageHeight = 0;
    /**
     * True until a content fragment is committed as the base of the stack. goToContent sets it
     * back to true after popping everything to return to default content.
     */
    private Boolean mFirstContent = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.fragment_app, container, false);
        setHasOptionsMenu(true);
        mLayoutInfoContainer = (RelativeLayout) rootView.findViewById(R.id.layoutInfoContainer);
        mImageViewInfoBackground = (KenBurnsView) rootView.findViewById(R.id.imageViewInfoBackground);
        mTextViewInfo = (TextView) rootView.findViewById(R.id.textViewInfo);

        // Loading waits for the first layout so the header image has its real size before update
        // formats the URL. The listener removes itself after one call, so each view starts at most
        // one request from here.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                mImageWidth = mImageViewInfoBackground.getWidth();
                mImageHeight = mImageViewInfoBackground.getHeight();
                // A recreated view that already holds an app skips the request and only refreshes
                // through update.
                if (mId != null && mApp == null) {
                    showLoading();
                    Server.getInstance().getApp(mId, getActivity(), serverCallback);
                }
                update();
                // removeGlobalOnLayoutListener is deprecated from API 16
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // With an app already loaded, the theme is applied to the new view at once instead of
        // waiting for the first layout pass.
        if (mApp != null) {
            if (getActivity() != null) {
                mApp.configureTheme((MainActivityInterface) getActivity());
                mApp.getTheme().configureRootView(rootView);
            }
        }

        // Animates views that are added to or removed from the parent container.
        LayoutTransition transition = new LayoutTransition();
        container.setLayoutTransition(transition);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivityInterface) {
            mActivity = (MainActivityInterface) activity;
        }
        // Until mApp is set, this shows the loading string as the title.
        updateTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is only active between onResume and onPause.
        getFragmentManager().addOnBackStackChangedListener(onBackStackListener);
        // There are three cases. A pending mNextContentToGo wins. An empty back stack shows
        // content for mId, which goToContent(String) ignores while mApp is still null. Otherwise
        // the top entry, for example "c7", is popped and shown again through goToContent("c7"),
        // which pushes it anew, so it is not stacked twice.
        String lastContentId = getLastContentId();
        if (mNextContentToGo != null) {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
            goToContent(mNextContentToGo);
            mNextContentToGo = null;
        } else if (lastContentId.isEmpty()) {
            goToContent(mId);
        } else {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
            goToContent(lastContentId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getFragmentManager().removeOnBackStackChangedListener(onBackStackListener);
    }

    @Override
    public void onDestroyView() {
        // Closes the progress dialog together with the view so it does not outlive the layout it
        // was shown over.
        dismissLoading();
        super.onDestroyView();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is rebuilt from empty each time. The app menu is only inflated once mApp
        // exists, and update calls invalidateOptionsMenu to trigger that rebuild after loading.
        menu.clear();
        if (mApp != null) {
            inflater.inflate(R.menu.app, menu);
            AppUI.configureMenu(menu, mApp);
            mMenu = menu;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // AppUI gets the first chance to handle the item. Home queues one popBackStack per entry
        // counted when the loop runs, for example three pops for three entries, which leaves only
        // the base content.
        if (AppUI.onOptionsItemSelected(getActivity(), mMenu, item, mApp, getLastContentId())) {
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            for (int i = 0; i < getActivity().getFragmentManager().getBackStackEntryCount(); i++) {
                getActivity().getFragmentManager().popBackStack();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The null check stops a second dialog from opening if loading starts again, for example on
     * retry. dismissLoading clears the field so a later call creates a fresh dialog.
     */
    public void showLoading() {
        if (myProgressDialog == null) {
            myProgressDialog = DialogProgress.show(getActivity());
        }
    }

    public void dismissLoading() {
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
            myProgressDialog = null;
        }
    }

    /**
     * Uses the content with this id when the app owns it, and falls back to the app's default
     * content otherwise. It does nothing while mApp is null.
     */
    public void goToContent(String contentId) {
        if (mApp != null) {
            JSONObject content;
            if (mApp.checkOwnContentId(contentId)) {
                content = mApp.getContent(contentId, true);
            } else {
                content = mApp.getDefaultContent();
            }
            goToContent(content);
        }
    }

    /**
     * Needs mApp to be set. The content is only shown on the next onResume.
     */
    public void nextContentToGo(String contentId) {
        mNextContentToGo = mApp.getContent(contentId, true);
    }

    public void goToContent(JSONObject content) {
        try {
            if (getFragmentManager() != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Fragment fragment;
                if (content != null) {
                    // Default content of kind "lk" or "vd" gets external set to false in its data
                    // before the fragment is built. If the JSON update fails, the content is left
                    // as it was.
                    if (content.optString("id").equals(mApp.getDefaultContentId())) {
                        if (content.optString("kind").equals("lk")) {
                            try {
                                JSONObject data = content.optJSONObject("data");
                                data.put("external", false);
                                content.put("data", data);
                            } catch (JSONException e) {
                            }
                        } else if (content.optString("kind").equals("vd")) {
                            try {
                                JSONObject data = content.optJSONObject("data");
                                data.put("external", false);
                                content.put("data", data);
                            } catch (JSONException e) {
                            }
                        }
                    }
                    // Returning to default content after the first commit, with more than one
                    // entry stacked, pops every entry at once. This restores the base fragment
                    // that was committed without an entry, and resets mFirstContent. With one
                    // entry or none, default content is instead pushed as a new fragment below.
                    if (!mFirstContent && content.optString("id").equals(mApp.getDefaultContentId()) &&
                            getFragmentManager().getBackStackEntryCount() > 1) {

                        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        mFirstContent = true;
                    } else {
                        fragment = FragmentFactory.newInstance(content, this);
                        //Create new fragment and transaction
                        if (fragment != null) {
                            // The content id doubles as the fragment tag.
                            transaction.replace(R.id.contentContainer, fragment, content.optString("id"));
                            // The first content clears the back stack synchronously and is
                            // committed without an entry, so it becomes the base. Every later
                            // content is pushed under its id, which getLastContentId and the
                            // back-stack listener read back.
                            if (mFirstContent) {
                                while (getFragmentManager().getBackStackEntryCount() != 0) {
                                    //Remove previous addToBackStack
                                    getFragmentManager().popBackStackImmediate();
                                }
                                mFirstContent = false;
                            } else {
                                transaction.addToBackStack(content.optString("id"));
                            }
                            transaction.commit();
                        }
                    }

                } else {
                    // Null content still gets a factory fragment. It is neither added to the back
                    // stack nor changes mFirstContent.
                    fragment = FragmentFactory.newInstance(null, this);
                    if (fragment != null) {
                        transaction.replace(R.id.contentContainer, fragment);
                        transaction.commit();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public App getApp() {
        return mApp;
    }

    /**
     * Returns the name of the top back-stack entry, or "" when the stack is empty. onResume treats
     * "" as nothing to restore.
     */
    private String getLastContentId() {
        String lastContentId;
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backEntry = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1);
            lastContentId = backEntry.getName();
        } else {
            lastContentId = "";
        }
        return lastContentId;
    }

    /**
     * Resizes the header for the given content's id; null content is ignored.
     */
    public void checkDefaultContentId(JSONObject content) {
        if (content != null) {
            checkDefaultId(content.optString("id"));
        }
    }

    private void checkDefaultId(String id) {
        // The header is not touched while the app is still unloaded.
        if (mApp == null && mId != null) {
            AppList.getInstance().getApp(mId);
        } else if (getActivity() != null) {
            Toolbar toolbar = ((MainActivityInterface) getActivity()).getToolbar();
            if (mApp != null) {
                mLayoutInfoContainer.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLayoutInfoContainer.getLayoutParams();
                // Default content gets the full header_height unless the app hides its header. The
                // toolbar is disabled when Config has no menu, and the header image animation is
                // paused when the app's header is not animated.
                if (!mApp.hiddenHeader() && id.equals(mApp.getDefaultContentId())) {
                    layoutParams.height = this.getResources().getDimensionPixelSize(R.dimen.header_height);
                    if (!Config.getInstance().hasMenu() && toolbar !=null) {
                        toolbar.setEnabled(false);
                    }
                    if (!mApp.isHeaderAnimated()) {
                        mImageViewInfoBackground.pause();
                    }
                } else {
                    // Any other content shrinks the header to the toolbar height and enables the
                    // toolbar. The header is hidden entirely in app-in-app mode, or when this
                    // app's public id equals Config's cleared id and Config has a menu.
                    if (!Config.getInstance().hasMenu() && toolbar != null) {
                        toolbar.setEnabled(true);
                    }
                    layoutParams.height = mActivity.getToolbar().getHeight();
                    if (Config.getInstance().appInApp() ||
                            (mApp.getPublicId().equals(Config.getInstance().getPublicIdCleared())
                                    && Config.getInstance().hasMenu())) {
                        mLayoutInfoContainer.setVisibility(View.GONE);
                    }
                }
                // Setting the params again applies the changed height; changing the fields alone
                // does not trigger a new layout.
                mLayoutInfoContainer.setLayoutParams(layoutParams);
            } else if (!Config.getInstance().hasMenu() && toolbar != null) {
                toolbar.setEnabled(true);
            }
        }
    }

    /**
     * Refreshes the header from mApp. The image URL is used as a format pattern that receives the
     * measured width and then the height, and the image is cached on disk and in memory. An empty
     * URL makes the image INVISIBLE, so it keeps its space.
     */
    final void update() {

        if (mApp != null) {
            mTextViewInfo.setVisibility(View.GONE);
            updateTitle();
            if (mApp.getImageUrl().isEmpty()) {
                mImageViewInfoBackground.setVisibility(View.INVISIBLE);
            } else {
                mImageViewInfoBackground.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(
                        String.format(mApp.getImageUrl(), mImageWidth, mImageHeight), mImageViewInfoBackground,
                        (new DisplayImageOptions.Builder())
                                .cacheOnDisk(true).cacheInMemory(true).build());
            }
            mApp.getTheme().configureInfoView(mLayoutInfoContainer, mImageViewInfoBackground);
            // Makes onCreateOptionsMenu run again so the app menu is inflated now that mApp is
            // set.
            getActivity().invalidateOptionsMenu();
        } else {
            // Without an app, the info text is shown but empty; serverCallback fills it in on
            // errors.
            mTextViewInfo.setVisibility(View.VISIBLE);
            mTextViewInfo.setText("");
        }
    }

    /**
     * Shows the loading string before the app arrives, an empty title when the app hides its title
     * header, and the app title otherwise.
     */
    private void updateTitle() {
        if (mActivity != null) {
            if (mApp == null) {
                mActivity.setTitle(getString(R.string.app_loading));
            } else {
                if (mApp.hiddenTitleHeader()) {
                    mActivity.setTitle("");
                } else {
                    mActivity.setTitle(mApp.getTitle());
                }
            }
        }
    }

    /**
     * Shared by the first load, the dialog retry and the text retry, so every retry reports back
     * here.
     */
    FutureCallback<App> serverCallback = new FutureCallback<App>() {
        @Override
        public void onCompleted(Exception e, App app) {
            // The loading dialog is closed first because every branch below either shows content
            // or reports an error, unless this fragment has already left its activity.
            dismissLoading();
            if (getActivity() == null) {
                return;
            }
            if (e != null) {
                // Errors are matched by their message against Server's constants. A message
                // matching none of them only leaves the dialog closed.
                if (e.getMessage().equals(Server.SERVER_LOAD_APP_ERROR)) {
                    AlertDialog.Builder dialog = (new AlertDialog.Builder(getActivity()))
                            .setTitle(R.string.dialog_error_title)
                            .setMessage(R.string.dialog_error_loading)
                            .setPositiveButton(R.string.dialog_button_retry,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mId != null) {
                                                showLoading();
                                                Server.getInstance().getApp(mId, getActivity(), serverCallback);
                                            }
                                        }
                                    })
                            .setCancelable(false);
                    // When loading fails, the app is looked up in AppList by mId. If it is found,
                    // it is themed, shown and navigated at once, while the non-cancelable retry
                    // dialog also offers a browse-offline button that just closes it.
                    mApp = AppList.getInstance().getApp(mId);

                    if (mApp != null) {
                        mApp.configureTheme((MainActivityInterface) getActivity());
                        update();
                        goToContent(mId);
                        dialog.setNegativeButton(R.string.dialog_browse_offline, (dialogInterface, which) -> {

                        });
                    } else {
                        // With no fallback app, the info text becomes a retry button for one use,
                        // which removes its own listener after starting a new request.
                        mTextViewInfo.setVisibility(View.VISIBLE);
                        mTextViewInfo.setText(R.string.dialog_button_retry);
                        mTextViewInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showLoading();
                                Server.getInstance().getApp(mId, getActivity(), serverCallback);
                                mTextViewInfo.setOnClickListener(null);
                            }
                        });
                    }
                    dialog.show();
                } else if (e.getMessage().equals(Server.SERVER_LOAD_APP_NOT_PARENT)) {
                    mTextViewInfo.setVisibility(View.VISIBLE);
                    mTextViewInfo.setText(R.string.dialog_app_not_parent);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_error_title)
                            .setMessage(R.string.dialog_app_not_parent_question)
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                // Opens SERVER_APP_URL followed by mId in a browser.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Server.SERVER_APP_URL + mId));
                                startActivity(browserIntent);
                            })
                            .setNegativeButton(android.R.string.no, (dialog, which) -> {
                            }).show();
                } else if (e.getMessage().equals(Server.SERVER_LOAD_CONTENT_NOT_EXISTS)) {
                    mTextViewInfo.setVisibility(View.VISIBLE);
                    mTextViewInfo.setText(R.string.dialog_content_not_exists);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_error_title)
                            .setMessage(R.string.dialog_content_not_exists)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            }).show();
                }

            } else {
                // sendBroadcastSync runs the receivers before it returns, so they see the new app
                // before update and goToContent change the screen. A null app without an error is
                // reported like missing content.
                if (app != null) {
                    mApp = app;
                    mApp.configureTheme((MainActivityInterface) getActivity());
                    Intent intent = new Intent(APP_WILL_SHOW);
                    intent.putExtra(APP_WILL_SHOW_PUBLIC_ID, mApp.getPublicId());
                    intent.putExtra(APP_WILL_SHOW_TITLE, mApp.getTitle());
                    intent.putExtra(APP_WILL_SHOW_ACTIVITY, mApp.getMainActivity().getId());
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcastSync(intent);
                    update();
                    goToContent(mId);
                } else {
                    mTextViewInfo.setVisibility(View.VISIBLE);
                    mTextViewInfo.setText(R.string.dialog_content_not_exists);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_error_title)
                            .setMessage(R.string.dialog_content_not_exists)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            }).show();
                }
            }
        }
    };
}
