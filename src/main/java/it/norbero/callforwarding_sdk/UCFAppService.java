/*
 * Runs as an Android background service that owns the alarm notification channel and posts or
 * cancels one alarm notification. onCreate registers the channel and publishes the instance
 * through getInstance. notifyAlarm and removeAlarmNotification are therefore reachable only while
 * the service is alive; onDestroy clears the instance.
 */
package it.norbero.callforwarding_sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFAlarm;

/**
 * The app's background service, started with the application and stopped by Main's exit. It
 * notifies an alarm that a device pushes while the Alarms screen is not visible; the notification
 * opens Alarms.
 */
public class UCFAppService extends Service {

    public static final int ALARM_NOTIFICATION_ID = 1001;
    static final String ALARM_CHANNEL_ID = "alarms";
    static final String ALARMS_ACTIVITY = "it.norbero.callforwarding_app.Alarms";

    /**
     * Null before onCreate and after onDestroy, so callers of getInstance have to check for null.
     */
    private static UCFAppService instance = null;

    public static UCFAppService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Creating the channel on each onCreate is harmless, because Android keeps an existing
        // channel that has the same id.
        NotificationChannel channel = new NotificationChannel(ALARM_CHANNEL_ID, "Alarms", NotificationManager.IMPORTANCE_HIGH);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        Log.d("[UCFAppService] created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to restart the service after the system kills it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Posts the alarm's notification, unless the Alarms screen shows it already. */
    public void notifyAlarm(UCFAlarm alarm) {
        if (UCFCustoms.getInstance().isAlarmsActivityVisible()) {
            return;
        }
        Intent intent = new Intent().setClassName(getPackageName(), ALARMS_ACTIVITY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same fixed id serves as the pending intent's request code and as the notification
        // id. Each new alarm therefore replaces the previous notification and updates its intent
        // instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, ALARM_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, ALARM_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(alarm.getShownSender())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        getSystemService(NotificationManager.class).notify(ALARM_NOTIFICATION_ID, notification);
    }

    public void removeAlarmNotification() {
        // Cancels by the shared id, which removes whichever alarm notification is currently
        // showing.
        getSystemService(NotificationManager.class).cancel(ALARM_NOTIFICATION_ID);
    }
}
