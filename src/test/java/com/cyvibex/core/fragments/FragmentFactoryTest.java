/*
 * Drives each content kind of the demo app inside a Robolectric activity and checks what results:
 * a fragment type, a started intent, a local broadcast, the data loaded into a WebView, or an
 * error dialog. Ids starting with "-" open one content directly through Stubs.openApp, while
 * "@demo" opens the app at its default list, whose rows the tap helpers click. Some tests first
 * change the content JSON held by AppFragment's app and then call goToContent or tap, so the
 * changed data is what gets built. Requests such as visit logs are read back from Stubs.server.
 */
package com.cyvibex.core.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvibex.Stubs;
import com.cyvibex.core.R;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.activity.GiActivity;
import com.cyvibex.core.activity.ImageGalleryActivity;
import com.cyvibex.core.base.DataHolder;
import com.cyvibex.core.model.App;
import com.cyvibex.core.widget.DialogProgress;
import com.joanzapata.pdfview.PDFView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FragmentFactoryTest {
    /**
     * Set by started and by externalLinkOpensOutside; the other tests keep their activity in a
     * local variable.
     */
    private AppActivity mActivity;

    @Rule
    public final Stubs stubs = new Stubs();

    /**
     * Opens the demo app on its default list, taps the row linking to the given content id, and
     * returns the activity for the caller to inspect.
     */
    private static AppActivity tap(String link) throws Exception {
        AppActivity activity = Stubs.openApp("@demo");
        tap(activity, link);
        return activity;
    }

    /** Taps the row of the default list that links to the content. */
    private static void tap(AppActivity activity, String link) {
        ListView list = Stubs.content(activity).getView().findViewById(R.id.listView);
        // Rows are matched by the link field of their JSON item rather than by position, so a
        // reordered list still works. Each matching row is clicked.
        for (int i = 0; i < list.getCount(); i++)
            if (link.equals(((JSONObject) list.getItemAtPosition(i)).optString("link")))
                list.performItemClick(null, i, i);
        // Runs main-looper work posted within 100 ms of fake time, so the click's navigation or
        // started intent exists before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Returns the next intent the tapped content started, or null when it started none.
     */
    private Intent started(String link) throws Exception {
        mActivity = tap(link);
        return shadowOf(mActivity).getNextStartedActivity();
    }

    /**
     * The receiver is registered before the tap, so broadcasts sent during the tap are collected
     * into the returned list.
     */
    private List<Intent> received(String action, String link) throws Exception {
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        tap(link);
        return got;
    }

    /**
     * The content's root view must itself be a WebView, or the cast fails. The result is the HTML
     * last passed to loadDataWithBaseURL.
     */
    private static String webData(AppActivity activity) {
        return shadowOf((WebView) Stubs.content(activity).getView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void detailListOpensTheTappedContentAndLogsTheVisit() throws Exception {
        AppActivity activity = tap("demim");
        assertTrue(Stubs.content(activity) instanceof ImageFragment);
        // the default content demdl, shown first, is not logged
        Stubs.await(() -> Stubs.server.requests("log").size() > 0);
        assertEquals(1, Stubs.server.requests("log").size());
        assertTrue(Stubs.server.requests("log").get(0).contains("\"contentId\":\"demim\""));
    }

    @Test
    public void imageTapOpensItsLink() throws Exception {
        AppActivity activity = Stubs.openApp("-demim");
        ImageView image = Stubs.content(activity).getView().findViewById(R.id.imageView);
        // a tap counts once the loaded image has been laid out
        Stubs.await(() -> image.getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A down event and an up event 50 ms apart at the same point make a tap. A further second
        // of fake time lets the navigation to the linked text content run.
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Stubs.content(activity) instanceof TextFragment);
    }

    @Test
    public void galleryTapShowsTheImagePager() throws Exception {
        AppActivity activity = Stubs.openApp("-demig");
        GridView grid = Stubs.content(activity).getView().findViewById(R.id.gridView);
        // Clicks the third cell, position 2, so both the url list and the pager below are checked
        // at index 2.
        grid.performItemClick(null, 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ArrayList<String> urls = intent.getStringArrayListExtra(ImageGalleryActivity.IMAGE_LIST);
        // Image urls are built on the showcase URL of Stubs.server; index 2 is gallery3.
        assertEquals(Stubs.server.showcaseUrl() + "resource/image/gallery3", urls.get(2));
        // The captured intent starts a fresh ImageGalleryActivity, and its pager must hold all 4
        // images and open on the tapped one.
        ViewPager pager = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get().findViewById(R.id.image_gallery);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void linkLoadsItsUrlWithControlsHidden() throws Exception {
        AppActivity activity = Stubs.openApp("-demlk");
        View view = Stubs.content(activity).getView();
        // The link content's view holds a separate WebView plus a controls layout, and the
        // controls stay GONE here.
        assertEquals(Stubs.server.showcaseUrl() + "resource/image/website/320/480",
                shadowOf((WebView) view.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.GONE, view.findViewById(R.id.layoutControls).getVisibility());
    }

    @Test
    public void externalLinkOpensOutside() throws Exception {
        mActivity = Stubs.openApp("@demo");
        AppFragment app = (AppFragment) mActivity.getFragmentManager().findFragmentById(R.id.appContainer);
        // With external set to true, the same link leaves the app as an ACTION_VIEW intent instead
        // of loading in the in-app WebView as in linkLoadsItsUrlWithControlsHidden.
        app.getApp().getContent("demlk", false).getJSONObject("data").put("external", true);
        tap(mActivity, "demlk");
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Stubs.server.showcaseUrl() + "resource/image/website/320/480", intent.getDataString());
    }

    @Test
    public void callDials() throws Exception {
        // The call content starts a dial intent instead of showing a fragment.
        Intent intent = started("demca");
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:+34910000001", intent.getDataString());
    }

    @Test
    public void mailOpensAComposer() throws Exception {
        // The started intent wraps the real one, so the send intent is read from its EXTRA_INTENT
        // extra.
        Intent intent = started("demmt").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertArrayEquals(new String[]{"info@demo.example"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"mayor@demo.example"}, intent.getStringArrayExtra(Intent.EXTRA_CC));
    }

    @Test
    public void videoPlaysInViewWithoutTheServiceApp() throws Exception {
        AppActivity activity = Stubs.openApp("-demvd");
        // The content's root view is itself the WebView, and the video URL is loaded into it.
        assertEquals("http://www.youtube.com/watch?v=dEm0ViDe0x1",
                shadowOf((WebView) Stubs.content(activity).getView()).getLastLoadedUrl());
    }

    @Test
    public void contactShowsNameAndDialsItsPhone() throws Exception {
        AppActivity activity = Stubs.openApp("-demct");
        View view = Stubs.content(activity).getView();
        assertEquals("Ana García López", ((TextView) view.findViewById(R.id.textViewTitle)).getText().toString());
        ListView list = view.findViewById(R.id.listView);
        // The contact lists ten detail rows. Row 0 is the phone, so clicking it dials.
        assertEquals(10, list.getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("tel:+34910000001", shadowOf(activity).getNextStartedActivity().getDataString());
        // the website, given without a scheme, opens as http
        List<String> opened = new ArrayList<>();
        // Clicks every row and records the data URI each one starts, or null for a row that starts
        // nothing; the website only has to appear somewhere in the list.
        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            opened.add(intent == null ? null : intent.getDataString());
        }
        assertTrue(opened.contains("http://www.demo.example"));
    }

    @Test
    public void textIsShownInTheTemplate() throws Exception {
        // Only checks that the content's HTML body appears inside the page built from the
        // template.
        assertTrue(webData(Stubs.openApp("-demtf")).contains("<p>Demo Town Hall serves the old quarter.</p>"));
    }

    @Test
    public void relationBroadcastsTheRelatedApp() throws Exception {
        // One tap of the relation content must produce exactly one APP_RELATED broadcast, carrying
        // the related app's public id.
        List<Intent> got = received(RelationFragment.APP_RELATED, "demrl");
        assertEquals(1, got.size());
        assertEquals("@cafe", got.get(0).getStringExtra(RelationFragment.APP_RELATED_PUBLIC_ID));
    }

    @Test
    public void feedListsItemsAndOpensTheDetail() throws Exception {
        AppActivity activity = Stubs.openApp("-demfd");
        ListView list = Stubs.content(activity).getView().findViewById(R.id.listView);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Summer festival", ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Music in the square every Friday.", ((TextView) row.findViewById(R.id.textViewDescription)).getText().toString());
        // Clicking row 1 opens its detail. The detail's HTML must contain the item's title and its
        // link.
        list.performItemClick(row, 1, 1);
        Stubs.await(() -> Stubs.content(activity) instanceof FeedDetailFragment);
        String html = webData(activity);
        assertTrue(html.contains("Summer festival") && html.contains("https://www.demo.example/news/2"));
        // the feed's own markup runs no script
        assertFalse(((WebView) Stubs.content(activity).getView()).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void sourceShowsItsHtml() throws Exception {
        assertTrue(webData(Stubs.openApp("-demsc")).contains("<h1>Opening hours</h1>"));
    }

    @Test
    public void pdfIsDownloadedAndShown() throws Exception {
        // Each PDF test grants write permission to external storage first, since the download goes
        // under the external storage directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a device has this folder
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        AppActivity activity = Stubs.openApp("-dempd");
        PDFView pdf = Stubs.content(activity).getView().findViewById(R.id.pdfview);
        // The download is asynchronous, so the test waits until the PDF view has a file.
        Stubs.await(() -> pdf.getFile() != null);
        assertEquals("guide.pdf", pdf.getFile().getName());
    }

    @Test
    public void missingPdfShowsTheError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppActivity activity = Stubs.openApp("@demo");
        AppFragment app = (AppFragment) activity.getFragmentManager().findFragmentById(R.id.appContainer);
        // Points the pdf field at a name that is not served. The result must be the PDF-specific
        // error message rather than the general loading error.
        app.getApp().getContent("dempd", false).getJSONObject("data").put("pdf", "missing");
        app.goToContent("dempd");
        Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.dialog_error_pdf), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pdfDownloadFailureIsShown() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a file where the Download folder should be makes the download fail
        File folder = new File(Environment.getExternalStorageDirectory(), "Download");
        // Creates a plain file named Download, so the download target cannot be made there. The
        // file is deleted at the end of the test.
        folder.createNewFile();
        AppActivity activity = Stubs.openApp("-dempd");
        // DialogProgress is also an AlertDialog, so the wait skips it and holds out for the error
        // dialog that follows.
        Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof DialogProgress));
        assertEquals(activity.getString(R.string.dialog_error_loading), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        folder.delete();
    }

    @Test
    public void actionBroadcastsItsCommand() throws Exception {
        // The action content broadcasts ActionFragment.ACTION with its command in an extra under
        // the same key.
        List<Intent> got = received(ActionFragment.ACTION, "demacof");
        assertEquals(ActionFragment.ACTION_OPEN_FAVORITES, got.get(0).getStringExtra(ActionFragment.ACTION));
    }

    @Test
    public void incidenceLauncherStartsGiActivity() throws Exception {
        Intent intent = started("demgi");
        assertEquals(GiActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("owner1", intent.getStringExtra("OWNER_ID"));
        // Besides the OWNER_ID extra, the launcher leaves the current app in DataHolder, which is
        // checked by its public id.
        assertEquals("demo", ((App) DataHolder.getData()).getPublicId());
    }

    @Test
    public void unknownKindShowsErrorFragment() throws Exception {
        AppActivity activity = Stubs.openApp("-demzz");
        // An unknown kind goes straight to ErrorFragment.
        assertTrue(Stubs.content(activity) instanceof ErrorFragment);
        // so does a gallery without items
        activity = Stubs.openApp("@demo");
        AppFragment app = (AppFragment) activity.getFragmentManager().findFragmentById(R.id.appContainer);
        // Removing items from the cached gallery makes it unusable, so navigating to it must also
        // end on ErrorFragment.
        app.getApp().getContent("demig", false).getJSONObject("data").remove("items");
        app.goToContent("demig");
        // activity has been reassigned, so it is not effectively final and the lambda cannot
        // capture it; it is copied into shown.
        AppActivity shown = activity;
        Stubs.await(() -> Stubs.content(shown) instanceof ErrorFragment);
        assertTrue(Stubs.content(activity) instanceof ErrorFragment);
    }
}
