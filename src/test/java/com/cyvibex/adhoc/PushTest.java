/*
 * Robolectric tests of push handling: opening the splash makes the app send a "registerPush"
 * request to the stub server, and received messages produce a notification whose tap opens the
 * matching content. Every message test goes through receive, which imitates system delivery: a
 * broadcast with the receive action, a started GcmIntentService, and the notification posted under
 * that service's fixed id. The tap is simulated by building or re-delivering MainActivity with the
 * intent the notification's PendingIntent wraps. The Stubs rule provides the stub server whose
 * recorded requests the tests read.
 */
package com.cyvibex.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cyvibex.Stubs;
import com.cyvibex.core.activity.AppActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Robolectric's application, used to send the broadcast, read the default shared preferences
     * and collect the services started from it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Rule
    public final Stubs stubs = new Stubs();

    @Test
    public void splashRegistersPushId() throws Exception {
        // The registration runs at once on this thread: AsyncTask's executor is shared by the tests
        // of a sandbox and may still hold a registration that an earlier test left waiting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup runs the splash through create, start and resume, which starts the registration.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The request may be recorded on another thread, so the test polls until the stub server
        // holds at least one "registerPush" request.
        Stubs.await(() -> !Stubs.server.requests("registerPush").isEmpty());
        JsonObject body = JsonParser.parseString(Stubs.server.requests("registerPush").get(0)).getAsJsonObject();
        assertEquals("u1", body.get("userid").getAsString());
        // The udid must equal the id the app saved under "registration_id"; if none were saved,
        // the expected value would be the "none" default.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(mApp).getString("registration_id", "none"),
                body.get("udid").getAsString());
    }

    /** Delivers a push message as the system does and runs the service it starts. */
    private Notification receive(Intent message) {
        // The broadcast reaches whatever receiver is registered for this action; idling the main
        // looper delivers it, and that receiver starts the service.
        mApp.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
        // Without this idle the broadcast is still queued and no service has been started yet.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, so each call sees only the service
        // its own broadcast started.
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service's work on this thread, so the notification is already
        // posted when it is read below.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        // Null when nothing was posted under that id; since all messages share the id, a later
        // notification takes the place of an earlier one.
        return notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    @Test
    public void messageNotifiesAndTapOpensContentWithMessage() throws Exception {
        // The notification of the newest message opens its content and message.
        receive(new Intent().putExtra("text", "Market").putExtra("contentId", "-demim"));
        // Both messages use the same notification id, so the second replaces the first and its tap
        // must carry "-demtf" and "Festival".
        Notification notification = receive(new Intent().putExtra("text", "Festival").putExtra("contentId", "-demtf"));
        // getSavedIntent reads the wrapped intent without sending it, and building MainActivity
        // with that intent stands in for the tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity main = controller.get();
        // MainActivity passes the content id on to AppActivity under APP_PUBLIC_ID.
        Intent content = shadowOf(main).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), content.getComponent().getClassName());
        assertEquals("-demtf", content.getStringExtra(AppActivity.APP_PUBLIC_ID));
        // The first dialog shown in this test is expected to be the one holding the message text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(dialog.isShowing());
        assertEquals("Festival", shadowOf(dialog).getMessage().toString());

        // A tap while the main screen is open reaches it (singleTop) and opens that content.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
                main.getPackageManager().getActivityInfo(main.getComponentName(), 0).launchMode);
        // A third message brings back "-demim", so the next check can tell the new tap from the
        // earlier one.
        notification = receive(new Intent().putExtra("text", "Market").putExtra("contentId", "-demim"));
        // newIntent hands the tap to the activity that is already running, as a singleTop launch
        // does, instead of creating a second one.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        // The activity started by the first tap was already taken at the earlier
        // getNextStartedActivity, so only the new one is read here.
        assertEquals("-demim", shadowOf(main).getNextStartedActivity().getStringExtra(AppActivity.APP_PUBLIC_ID));
    }

    @Test
    public void onlyDataMessagesWithTextNotify() {
        // A message without "text" posts nothing, and neither does a "deleted_messages" message
        // even when it has text.
        assertNull(receive(new Intent().putExtra("contentId", "-demtf")));
        assertNull(receive(new Intent().putExtra("text", "Gone").putExtra("message_type", "deleted_messages")));
    }
}
