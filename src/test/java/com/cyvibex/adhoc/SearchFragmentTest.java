/*
 * Robolectric tests of the search screen opened from the main menu. Results are grouped by
 * activity, or by custom categories when the app has them, and each row shows its group and its
 * count. Tapping a group opens a list fragment restricted to that group, and a failed search shows
 * an error dialog. Navigation and the reading of rows use helpers statically imported from
 * MainScreens, and the stub server records each search request.
 */
package com.cyvibex.adhoc;

import static com.cyvibex.adhoc.MainScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.cyvibex.Stubs;
import com.cyvibex.core.model.CategoriesList;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    @Rule
    public final Stubs stubs = new Stubs();

    /**
     * Opens the search screen, waits for its first search (everything), then searches the text.
     */
    private static List<String> search(MainActivity main, String text) throws Exception {
        // The search screen first runs a search for everything, so the rows are captured only
        // after that answer has arrived.
        click(main, R.id.menu_search);
        SearchFragment search = screen(main);
        Stubs.await(() -> !rows(search).isEmpty());
        // The snapshot is how the method recognises the second answer: it waits until the rows
        // differ from this list.
        List<String> before = rows(search);
        EditText field = (EditText) search.getView().findViewById(R.id.editTextSearch);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Sending the search action with the typed text triggers the text search, which is then
        // awaited.
        Stubs.await(() -> !rows(search).equals(before));
        return rows(search);
    }

    @Test
    public void textSearchGroupsByActivity() throws Exception {
        MainActivity main = start();
        // Each row is the group name, a newline and its count in parentheses; "All" comes first
        // with the total of 2.
        assertEquals(Arrays.asList("All\n(2)", "Food and groceries\n(1)", "Hotels\n(1)", "Legal services\n(1)"),
                search(main, "culture"));
        // Request 1 is the text search, because request 0 was the initial search for everything.
        assertTrue(Stubs.server.requests("search").get(1).contains("\"text\":\"culture\""));

        // Position 0 is "All", so position 1 is the first group, "Food and groceries".
        shadowOf(list(screen(main))).performItemClick(1);
        // The wait lasts until the list fragment has replaced the search screen and is resumed, so
        // that its title and rows are in place.
        Stubs.await(() -> screen(main) instanceof AppsListFragment && screen(main).isResumed());
        assertEquals("Food and groceries", main.getToolbar().getTitle());
        assertEquals(Arrays.asList("Biblioteca Central"), rows(screen(main)));
    }

    @Test
    public void customCategoriesGroupResults() throws Exception {
        // The start extra turns on custom categories, and the wait holds until the CategoriesList
        // singleton is filled so that results are grouped by those categories.
        MainActivity main = start("hasCustomCategories", "true");
        Stubs.await(() -> !CategoriesList.getInstance().isEmpty());
        assertEquals(Arrays.asList("Food and drink\n(1)", "Culture\n(2)"), search(main, "culture"));

        shadowOf(list(screen(main))).performItemClick(1);
        Stubs.await(() -> screen(main) instanceof AppsListFragment && screen(main).isResumed());
        assertEquals(Arrays.asList("Biblioteca Central", "Museo de Arte"), rows(screen(main)));
    }

    @Test
    public void failedSearchShowsDialog() throws Exception {
        MainActivity main = start();
        click(main, R.id.menu_search);
        Stubs.await(() -> !rows(screen(main)).isEmpty());
        // With the stub server stopped, the next search cannot be answered; sending the search
        // action again with the field unchanged starts that search.
        Stubs.server.stop();
        ((EditText) screen(main).getView().findViewById(R.id.editTextSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The error text arrives asynchronously, so the test polls until a dialog is shown.
        Stubs.await(() -> dialog() != null);
        assertEquals(text(R.string.search_error), dialog());
    }
}
