/*
 * Stores the text and posts the notification in one pass, using one increasing id as both the
 * preferences key and the notification id. The static lookup methods reach the same preferences
 * file through UCFCustoms, so they need UCFCustoms.createInstance to have run.
 */
package it.norbero.callforwarding_sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.norbero.callforwarding_sdk.logger.Log;

/**
 * Receives the cloud's push messages. The text (data "message") is kept under a new id and
 * notified; the notification opens Main with the extra "notificationid", and Main reads the text
 * once with getCloudNotificationAppMessage and drops it with removeCloudNotificationAppMessage.
 */
public class UCFFirebaseMessagingService extends FirebaseMessagingService {

    static final String PREFS = "cloud_notifications";
    static final String KEY_NEXT_ID = "next_id";
    static final String CHANNEL_ID = "cloud";
    static final String MAIN_ACTIVITY = "it.norbero.callforwarding_app.Main";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String text = remoteMessage.getData().get("message");
        Log.d("[UCFFirebaseMessagingService] push received: ", text);
        // A push without the text stores nothing, posts no notification and leaves the id counter
        // where it was.
        if (text == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Ids start at 1: the first message is stored under "1" and next_id becomes 2, so each
        // message keeps its own entry until it is removed.
        int id = prefs.getInt(KEY_NEXT_ID, 1);
        prefs.edit().putString(String.valueOf(id), text).putInt(KEY_NEXT_ID, id + 1).apply();

        Intent intent = new Intent().setClassName(getPackageName(), MAIN_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("notificationid", id);
        // Using the id as the request code gives every notification its own PendingIntent. With
        // one shared code, FLAG_UPDATE_CURRENT would overwrite the earlier notification's extra
        // with the newest id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not make a second one, so this can run on
        // every message.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Cloud", NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(CHANNEL_ID, id, notification);
    }

    public static String getCloudNotificationAppMessage(int id) {
        return prefs().getString(String.valueOf(id), null);
    }

    public static void removeCloudNotificationAppMessage(int id) {
        prefs().edit().remove(String.valueOf(id)).apply();
    }

    private static SharedPreferences prefs() {
        return UCFCustoms.getInstance().mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
