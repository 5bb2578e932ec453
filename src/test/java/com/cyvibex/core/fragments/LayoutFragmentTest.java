/*
 * Checks how a layout content renders its components as cells of a RecyclerView: a photo, a
 * separator, styled text, a table of buttons and a map. The tests either open the layout directly,
 * or edit its cached JSON items through AppFragment and then navigate to it. Each cell's view is
 * read by its adapter position. Colours written as #RRGGBBAA are compared as Android ARGB ints,
 * and button tables are checked for how colspans fill the columns.
 */
package com.cyvibex.core.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyvibex.Stubs;
import com.cyvibex.core.R;
import com.cyvibex.core.activity.AppActivity;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class LayoutFragmentTest {
    private AppActivity mActivity;

    @Rule
    public final Stubs stubs = new Stubs();

    /** The view of the layout's cell at that position. */
    private View cell(int position) {
        // The content's root view is the RecyclerView itself.
        RecyclerView list = (RecyclerView) Stubs.content(mActivity).getView();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int background(View view) {
        // Works only when the background is a ColorDrawable; any other drawable fails the cast.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void layoutShowsItsComponents() throws Exception {
        mActivity = Stubs.openApp("-demly");
        View photo = cell(0).findViewById(R.id.layoutPhoto);
        assertEquals("Welcome", photo.getContentDescription());
        assertEquals("Welcome\nto Demo Town", ((TextView) photo.findViewById(R.id.textView)).getText().toString());
        assertEquals(0xFFCCCCCC, background(cell(1).findViewById(R.id.layoutSeparator)));
        Spanned text = (Spanned) ((TextView) cell(2).findViewById(R.id.textView)).getText();
        assertEquals("Hello from the town hall", text.toString());
        // The bold span must start within the first five characters and end at 5, so only "Hello"
        // is bold.
        StyleSpan bold = text.getSpans(0, 5, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(5, text.getSpanEnd(bold));
        assertEquals(2, ((ViewGroup) cell(3).findViewById(R.id.layoutButtons)).getChildCount());
        assertEquals("Find us", ((TextView) cell(4).findViewById(R.id.textView)).getText().toString());
        // Clicking the photo follows its link to a text content.
        photo.performClick();
        Stubs.await(() -> Stubs.content(mActivity) instanceof TextFragment);
        assertTrue(Stubs.content(mActivity) instanceof TextFragment);
    }

    @Test
    public void colspanAndAlphaColours() throws Exception {
        mActivity = Stubs.openApp("@demo");
        AppFragment app = (AppFragment) mActivity.getFragmentManager().findFragmentById(R.id.appContainer);
        JSONArray items = app.getApp().getContent("demly", false).getJSONObject("data").getJSONArray("items");
        // Worked example: #33669980 is RGB 336699 with alpha 80 written last, and it is checked
        // below as ARGB 0x80336699. Likewise #FF000080 becomes 0x80FF0000 and #00FF0040 becomes
        // 0x4000FF00.
        items.getJSONObject(1).put("color", "#33669980");
        items.getJSONObject(2).put("color", "#FF000080");
        items.getJSONObject(3).put("backgroundColor", "#00FF0040");
        app.goToContent("demly");
        Stubs.await(() -> Stubs.content(mActivity) instanceof LayoutFragment);

        assertEquals(0x80336699, background(cell(1).findViewById(R.id.layoutSeparator)));
        assertEquals(0x80FF0000, ((TextView) cell(2).findViewById(R.id.textView)).getCurrentTextColor());
        ViewGroup buttons = cell(3).findViewById(R.id.layoutButtons);
        assertEquals(0x4000FF00, background(buttons));
        // News spans both columns of the first row; Places and Contact share the second
        TableRow first = (TableRow) ((TableLayout) buttons.getChildAt(0)).getChildAt(0);
        assertEquals(1, first.getChildCount());
        assertEquals("News", first.getChildAt(0).getContentDescription());
        assertEquals(2, ((TableRow.LayoutParams) first.getChildAt(0).getLayoutParams()).span);
        assertEquals(2, ((TableRow) ((TableLayout) buttons.getChildAt(1)).getChildAt(0)).getChildCount());
    }

    @Test
    public void rowsFitTheirColumnsAndMapsTheirHeight() throws Exception {
        mActivity = Stubs.openApp("@demo");
        AppFragment app = (AppFragment) mActivity.getFragmentManager().findFragmentById(R.id.appContainer);
        JSONArray items = app.getApp().getContent("demly", false).getJSONObject("data").getJSONArray("items");
        // The table shrinks to 3 columns while News asks for 4, more than a row can hold.
        items.getJSONObject(3).put("columns", 3).getJSONArray("items").getJSONObject(0).put("colspan", 4);
        // Dropping size and setting a height of 150 gives the map cell a fixed height in dp,
        // checked in pixels as 150 times the screen density.
        items.getJSONObject(4).put("height", 150).remove("size");
        app.goToContent("demly");
        Stubs.await(() -> Stubs.content(mActivity) instanceof LayoutFragment);

        ViewGroup buttons = cell(3).findViewById(R.id.layoutButtons);
        assertEquals(2, buttons.getChildCount());
        // News, wider than the 3 columns, has the first row alone; Places and Contact leave 1 column
        assertEquals(1, ((TableRow) ((TableLayout) buttons.getChildAt(0)).getChildAt(0)).getChildCount());
        TableRow second = (TableRow) ((TableLayout) buttons.getChildAt(1)).getChildAt(0);
        assertEquals(3, second.getChildCount());
        // Worked example: Places and Contact take 1 of the 3 columns each. The second row
        // therefore holds a third child that spans the 1 column left over.
        assertEquals(1, ((TableRow.LayoutParams) second.getChildAt(2).getLayoutParams()).span);
        assertEquals((int) (150 * mActivity.getResources().getDisplayMetrics().density),
                cell(4).findViewById(R.id.layoutMap).getLayoutParams().height);

        // Back from another content: the rebuilt map replaces the old one
        app.goToContent("demtf");
        Stubs.await(() -> Stubs.content(mActivity) instanceof TextFragment);
        mActivity.onBackPressed();
        Stubs.await(() -> Stubs.content(mActivity) instanceof LayoutFragment);
        // Counting MapFragment instances among the activity's fragments shows that going back left
        // no second map behind.
        assertEquals(1, mActivity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.google.android.gms.maps.MapFragment).count());
    }
}
