/*
 * Receives push messages and, unless the "notificationnew" preference is false, shows each one as
 * a system notification that opens MainActivity. Title and body come from the data keys "title"
 * and "body" when any data is present, and otherwise from the notification payload. Every received
 * message, shown or not, resets the "last" preference to 0. Notifications all share one id, so
 * each new one replaces the previous.
 */
package com.fentetro.bapp.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fentetro.bapp.MyApplication;
import com.fentetro.bapp.R;
import com.fentetro.bapp.main.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    public String tag = FirebaseMessagingService.class.getSimpleName();

    public NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //Log di debug
        Log.d(tag, "From: " + remoteMessage.getFrom());

        // A missing key counts as enabled; when it is false nothing is shown, but the "last" reset
        // below still runs.
        if(((MyApplication)FirebaseMessagingService.this.getApplicationContext()).getEncryptedPreferences().getBoolean("notificationnew",true)){

            // A non-empty getData() wins; getNotification() is checked only when getData() is empty, and if it is null too
            // nothing is shown.
            if(remoteMessage.getData().size() > 0){
                Log.d(tag, "Message data payload: " + remoteMessage.getData());


                    // Map.get returns null for an absent key, so a data message without "title" or
                    // "body" yields a notification with empty fields.
                    String title = remoteMessage.getData().get("title");
                    String message = remoteMessage.getData().get("body");

                    showNotification(title, message);




            } else if(remoteMessage.getNotification() != null){
                Log.d(tag, "Message Notification Body: " + remoteMessage.getNotification().getBody());

                String title = remoteMessage.getNotification().getTitle();
                String message = remoteMessage.getNotification().getBody();
                showNotification(title, message);
            }
        }
        ((MyApplication)FirebaseMessagingService.this.getApplicationContext()).getEncryptedPreferences().edit().putLong("last", 0).apply();
    }

    /**
     * Builds a notification with expandable text and the default sound, and posts it under fixed
     * id 1.
     */
    public final void showNotification(String title, String message){
        // Looked up on every call and kept in the public field.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and FLAG_ONE_SHOT mean this pending intent can be sent only once, so a
        // tap opens MainActivity a single time.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);


        // The channel id is the app name string; on Android 8 and later a channel with that id
        // must exist for the notification to appear.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.app_name));

        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);

        notificationBuilder.setContentTitle(title);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(message);

        notificationBuilder.setStyle(bigStyle);
        // The collapsed view shows this line, while the big text style shows the full message when
        // expanded.
        notificationBuilder.setContentText(message);
        notificationBuilder.setTicker(title);

        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.setContentIntent(resultPendingIntent);

        // Build the notification and issues it with notification manager.
        notificationManager.notify(1, notificationBuilder.build());
    }


}
