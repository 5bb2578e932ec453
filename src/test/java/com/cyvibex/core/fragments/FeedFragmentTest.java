/*
 * Checks that a feed content shortens its item descriptions. The test opens the demo app, edits
 * the cached feed JSON held by AppFragment, and only then navigates to the feed. It reads each
 * description as the list adapter renders it, asking for each row view directly rather than
 * scrolling.
 */
package com.cyvibex.core.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.cyvibex.Stubs;
import com.cyvibex.core.R;
import com.cyvibex.core.activity.AppActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {

    @Rule
    public final Stubs stubs = new Stubs();

    @Test
    public void descriptionsAreStrippedAndCutAtAWord() throws Exception {
        AppActivity activity = Stubs.openApp("@demo");
        AppFragment app = (AppFragment) activity.getFragmentManager().findFragmentById(R.id.appContainer);
        // The content is edited in place before goToContent, so the feed fragment built afterwards
        // sees the 20-character limit.
        JSONObject data = app.getApp().getContent("demfd", false).getJSONObject("data").put("descriptionLength", 20);
        data.getJSONArray("items").getJSONObject(0).put("description", "<p>Hi <b>all</b></p>One<BR/>two three four");
        data.getJSONArray("items").getJSONObject(1).put("description", "abcdefghijklmnopqrstuvwxyz");
        app.goToContent("demfd");
        Stubs.await(() -> Stubs.content(activity) instanceof FeedFragment);
        ListView list = Stubs.content(activity).getView().findViewById(R.id.listView);
        // Worked example: "Hi all\n\nOne\ntwo" is 15 characters and " three" would make it 21, so
        // the text stops after "two". The alphabet has no space, so it is cut at exactly 20
        // letters. Both get " [...]".
        String[] expected = {"Hi all\n\nOne\ntwo [...]", "abcdefghijklmnopqrst [...]"};
        for (int i = 0; i < 2; i++)
            assertEquals(expected[i], ((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.textViewDescription)).getText().toString());
    }
}
