/*
 * Handles the intents that GcmBroadcastReceiver delivers, and turns each incoming push message
 * into a system notification that opens MainActivity. Only GCM messages with extras are shown. The
 * text, content ID and date from the extras go into the notification and its tap intent. The wake
 * lock is released after every intent, whether or not a notification was posted.
 */
package com.cyvibex.adhoc;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    /**
     * Every notification is posted under this one ID, so a newer message replaces the one already
     * shown.
     */
    public static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle

            // Other message types, such as deleted or send-error events, are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                String text = extras.getString("text");
                String contentId = extras.getString("contentId");
                // When the message has no date, the time of receipt is shown.
                long date = extras.getLong("date", System.currentTimeMillis());

                sendNotification(text, contentId, date);
            }

        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);

    }

    @SuppressWarnings("deprecation")
    private void sendNotification(String msg, String contentId, long date) {

        // A message without text posts nothing.
        if (msg!=null) {
            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // contentIntent
            Intent notIntent = new Intent(this, MainActivity.class);

            if (contentId != null) {
                // This extra is present only when the push names a content item, so MainActivity
                // can open that item directly.
                notIntent.putExtra(MainActivity.DIRECT_CONTENT_ID, contentId);
            }
            notIntent.putExtra(MainActivity.NOTIFICATION_MESSAGE, msg);
            // Request code 0 with FLAG_ONE_SHOT means the tap intent fires at most once;
            // FLAG_UPDATE_CURRENT gives it the extras of the newest message.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            // The deprecated getNotification() builds the notification; the @SuppressWarnings on
            // this method covers it.
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_silhouette)
                    .setAutoCancel(true)
                    .setContentTitle(getText(R.string.app_name))
                    .setContentText(msg)
                    .setTicker(getText(R.string.app_name))
                    .setWhen(date)
                    .setContentIntent(contentIntent)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .getNotification();
            notificationManager.notify(NOTIFICATION_ID, notification);

        }
    }
}
