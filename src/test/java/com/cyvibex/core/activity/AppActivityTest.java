/*
 * Robolectric tests of AppActivity, which shows an app's contents as fragments. They check opening
 * a content by id and closing it with the home button, that Back pops a content off the stack and
 * returns to the list without finishing, and that a related content starts another AppActivity for
 * the related app. Stubs.openApp and Stubs.content open the activity and return its current
 * content fragment.
 */
package com.cyvibex.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.cyvibex.Stubs;
import com.cyvibex.core.R;
import com.cyvibex.core.fragments.DetailListFragment;
import com.cyvibex.core.fragments.TextFragment;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Rule
    public final Stubs stubs = new Stubs();

    /** Taps the row of the default list (demdl) at that position. */
    private static void tapRow(AppActivity activity, int position) {
        // The row belongs to the content fragment that is currently shown, which must have a
        // ListView with that id.
        ListView list = Stubs.content(activity).getView().findViewById(R.id.listView);
        // The click passes no view and uses the position as the id.
        list.performItemClick(null, position, position);
        // 200 ms of main-looper time lets the resulting fragment change run before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void opensContentByIdAndCloses() throws Exception {
        // Opening by a content id shows that content directly, with its title in the toolbar.
        AppActivity activity = Stubs.openApp("-demtf");
        assertTrue(Stubs.content(activity) instanceof TextFragment);
        assertEquals("Demo Town Hall", activity.getToolbar().getTitle().toString());
        // The home (up) item finishes the activity rather than going back within it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backPopsContents() throws Exception {
        AppActivity activity = Stubs.openApp("@demo");
        tapRow(activity, 8); // About -> demtf
        assertTrue(Stubs.content(activity) instanceof TextFragment);
        // After Back the list returns asynchronously, so the test waits for it and then checks
        // that the activity is still running.
        activity.onBackPressed();
        Stubs.await(() -> Stubs.content(activity) instanceof DetailListFragment);
        assertTrue(Stubs.content(activity) instanceof DetailListFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void relatedContentOpensRelatedAppOnTop() throws Exception {
        AppActivity activity = Stubs.openApp("@demo");
        // The tap starts a new AppActivity for "@cafe" instead of replacing the fragment in this
        // activity.
        tapRow(activity, 11); // Our café -> demrl, related @cafe
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("@cafe", next.getStringExtra(AppActivity.APP_PUBLIC_ID));
    }
}
