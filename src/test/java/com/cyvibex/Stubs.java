package com.cyvibex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvibex.core.R;
import com.cyvibex.core.activity.AppActivity;
import com.cyvibex.core.base.DataHolder;
import com.cyvibex.core.model.ActivitiesList;
import com.cyvibex.core.model.AppList;
import com.cyvibex.core.model.CategoriesList;
import com.cyvibex.core.model.Config;
import com.cyvibex.core.model.CyvibexCore;
import com.cyvibex.core.model.Push;
import com.cyvibex.core.model.Server;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The host's part for tests and the start command: the stub server, the app pointed at it, and
 * the app's process-wide singletons cleared as a new process would have them. As a test's
 * {@code @Rule}, it does so before each test and stops the server after it.
 */
public final class Stubs extends ExternalResource {
    public static StubServer server;

    @Override
    protected void before() throws Exception {
        start();
    }

    @Override
    protected void after() {
        stop();
    }

    public static StubServer start() throws Exception {
        for (Class<?> type : new Class<?>[]{Config.class, Server.class, AppList.class, ActivitiesList.class,
                CategoriesList.class, Push.class, LocalBroadcastManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field initialized = CyvibexCore.class.getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Field downloaded = Server.class.getDeclaredField("sDownloadedApps");
        downloaded.setAccessible(true);
        ((Map<?, ?>) downloaded.get(null)).clear();
        OpenHelperManager.setHelper(null);
        DataHolder.setData(null);

        server = StubServer.start();
        Server.SERVER_APP_URL = server.showcaseUrl();
        Server.BASE_URL = server.showcaseUrl() + "api/v1/";
        com.belrenia.core.model.Server.BASE_URL = server.incidenceUrl();
        com.belrenia.core.model.Server.PHOTO_URL = server.incidenceUrl() + "photo/";
        return server;
    }

    public static void stop() {
        server.stop();
    }

    /**
     * An AppActivity for an app ("@id") or content ("-id"), once its content is shown.
     */
    public static AppActivity openApp(String publicId) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class);
        intent.putExtra(AppActivity.APP_PUBLIC_ID, publicId);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        await(() -> content(activity) != null);
        return activity;
    }

    /**
     * The content fragment an app screen shows.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T content(Activity activity) {
        return (T) activity.getFragmentManager().findFragmentById(R.id.contentContainer);
    }

    /**
     * Runs the paused main looper until done, for at most 15 s.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
