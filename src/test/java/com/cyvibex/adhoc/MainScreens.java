package com.cyvibex.adhoc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvibex.Stubs;
import com.cyvibex.core.fragments.AppFragment;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.CyvibexCore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * MainActivity as a user drives it: its main menu, the screen it shows, lists and dialogs.
 */
final class MainScreens {
    /** The controller of the MainActivity that start gave last. */
    static ActivityController<MainActivity> controller;

    /**
     * Starts the app with the shipped config changed by key, value pairs; waits for the app's content when shown first.
     */
    static MainActivity start(String... settings) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field field = Config.class.getDeclaredField("mProperties");
        field.setAccessible(true);
        Properties properties = (Properties) field.get(Config.initInstance(app));
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        CyvibexCore.initialize(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Stubs.await(() -> !(screen(main) instanceof AppFragment) || Stubs.content(main) != null);
        return main;
    }

    static Menu menu(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getToolbar().getMenu();
    }

    static ViewGroup panel(MainActivity main) {
        return main.findViewById(R.id.menuPanel);
    }

    /**
     * Chooses a main menu item: the toolbar's menu action opens the panel, then its button is tapped.
     */
    static void click(MainActivity main, int id) throws Exception {
        menu(main).performIdentifierAction(R.id.menu_main, 0);
        panel(main).findViewById(id).performClick();
        Stubs.await(() -> screen(main) == null || screen(main).isResumed());
    }

    static <T extends Fragment> T screen(MainActivity main) {
        return (T) main.getFragmentManager().findFragmentById(R.id.appContainer);
    }

    static ListView list(Fragment screen) {
        View view = screen.getView();
        return view instanceof ListView ? (ListView) view : (ListView) view.findViewById(R.id.listView);
    }

    /**
     * The texts of the screen's list rows.
     */
    static List<String> rows(Fragment screen) {
        ListView list = list(screen);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(String.valueOf(((TextView) (row instanceof TextView ? row : row.findViewById(R.id.textViewTitle))).getText()));
        }
        return rows;
    }

    /**
     * The message of the alert dialog showing, if any.
     */
    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
