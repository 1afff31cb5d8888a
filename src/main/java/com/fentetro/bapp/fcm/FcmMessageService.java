/*
 * Handles Firebase Cloud Messaging pushes. When the user's notificationnew setting is on,
 * onMessageReceived sends each data message, by its "tipo" value, to a background sync through
 * WorkScheduler, to a system notification built by showNotification, or to an upgrade flag in the
 * encrypted preferences. A message with only a notification part goes straight to
 * showNotification. onNewToken stores each new registration token both in the encrypted store and
 * in the private "MyPrefsSettings" file. getPreferences reaches the encrypted store through
 * MyApplication, as User.getPreferences does.
 */
package com.fentetro.bapp.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.ExistingWorkPolicy;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fentetro.bapp.MyApplication;
import com.fentetro.bapp.R;
import com.fentetro.bapp.movements.MovementsActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import unnamed.WorkScheduler;

public class FcmMessageService extends FirebaseMessagingService {

    public String tag = FcmMessageService.class.getSimpleName();
    public NotificationManager notificationManager;

    /**
     * Builds and posts one notification. Tapping it opens the url when that starts with "http", or
     * MovementsActivity otherwise, and it shows the image as a big picture when the download
     * works.
     */
    public final void showNotification(String title, String text, String image, String url) {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intentNotification = new Intent(this, MovementsActivity.class);

        // startsWith("http") accepts both http and https. A null, empty or other url keeps the
        // MovementsActivity intent.
        if(url != null)
            if(url.startsWith("http")) {
                intentNotification = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
            }
        // For MovementsActivity, any parent activities declared for it are placed beneath it, so
        // Back returns through them.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create( this ).addNextIntentWithParentStack( intentNotification );
        int intentFlags= PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is added only on API 23 and up, where it exists.
            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // The request code is fixed at 100. With FLAG_UPDATE_CURRENT, a later notification whose
        // intent matches an earlier one reuses and updates that PendingIntent instead of adding
        // another.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent( 100 , intentFlags);

        // Construction of single channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "FCM " + getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // This runs on every notification; creating a channel whose id already exists doesn't
            // add a second one. The id "Bapp" has to match the one given to the builder below.
            NotificationChannel mChannel = new NotificationChannel("Bapp", name, importance);
            mChannel.setDescription(description);

            NotificationManager channelManager = getSystemService(NotificationManager.class);
            channelManager.createNotificationChannel(mChannel);
            Log.d(tag, "" + channelManager.getActiveNotifications());
        }

        final NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this, "Bapp")
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // The image is fetched synchronously with URL.getContent(). On an IOException or an
        // undecodable stream the bitmap stays null, and the BigTextStyle set above is kept.
        if(image != null && !image.equals("")) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setSummaryText(text);
            Bitmap remotePicture = null;
            try (InputStream picture = (InputStream) new URL(image).getContent()) {
                remotePicture = BitmapFactory.decodeStream(picture);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(remotePicture != null){
                bigPictureStyle.bigPicture(remotePicture);
                mNotifyBuilder.setStyle(bigPictureStyle);
            }
        }

        try {
            // A random id keeps earlier notifications instead of replacing them. A
            // RuntimeException from notify is dropped, so nothing is posted and the caller isn't
            // told.
            notificationManager.notify(getString(R.string.app_name), (new Random()).nextInt(), mNotifyBuilder.build());
        }catch (RuntimeException runtime){
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(tag, "From: " + remoteMessage.getFrom());

        // When this is off, every push is ignored, including sync requests and upgrade flags; a
        // missing key counts as on.
        boolean notificationsOn = ((MyApplication)getApplicationContext()).getEncryptedPreferences().getBoolean("notificationnew", true);

        if(notificationsOn) {

            if (remoteMessage.getData().size() > 0) {
                if (remoteMessage.getData().get("action") != null) {
                    Log.d(tag, "MessageFcm data payload: " + remoteMessage.getData() + remoteMessage.getData().get("action"));

                    // The three tipo checks are independent, so "M" can both schedule a sync and
                    // show a notification. For example, tipo "M", action "syncMovements", movsync
                    // 1 and type 1 enqueue WRK_Fcm and then post the notification.
                    if (remoteMessage.getData().get("tipo").equals("D") ||
                            remoteMessage.getData().get("tipo").equals("M")) {
                        // Both movsync and type must equal 1. A missing key reads as 0, so by
                        // default no sync is enqueued.
                        if (remoteMessage.getData().get("action").equals("syncMovements") && getPreferences().getInt("movsync", 0) == 1) {
                            if(getPreferences().getInt("type", 0) == 1) {
                                WorkScheduler.enqueueWork(getApplicationContext(),
                                        0,
                                        "WRK_Fcm",
                                        false,
                                        false,
                                        ExistingWorkPolicy.APPEND_OR_REPLACE);
                            }
                        }
                    }
                    if (remoteMessage.getData().get("tipo").equals("M") ||
                            remoteMessage.getData().get("tipo").equals("N")) {
                        showNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("testo"), remoteMessage.getData().get("image"), remoteMessage.getData().get("url"));
                    }

                    if (remoteMessage.getData().get("tipo").equals("U")) {
                        // commit() writes synchronously, unlike the apply() calls elsewhere, so
                        // the flag is on disk before this returns.
                        getPreferences().edit().putInt("upgrade", 1).commit();
                    }
                }
            } else {
                if (remoteMessage.getNotification() != null) {
                    Log.d(tag, "MessageFcm Notification Body: " + remoteMessage.getNotification().getBody());
                    // Empty image and url strings mean no picture and a tap that opens
                    // MovementsActivity.
                    showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), "", "");
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Writes the token and sets dainviare to 2 in the encrypted store. The token is then
        // copied to the private MyPrefsSettings file, so both stores hold the latest regid.
        getPreferences().edit().putString("regid", token).apply();
        getPreferences().edit().putInt("dainviare", 2).apply();

        SharedPreferences appPreferences = ((MyApplication)getApplicationContext()).getSharedPreferences("MyPrefsSettings", Context.MODE_PRIVATE);
        appPreferences.edit().putString("regid", token).apply();

    }

    public final SharedPreferences getPreferences(){
        // Throws ClassCastException if the application object isn't a MyApplication.
        MyApplication app = (MyApplication) getApplicationContext();
        return app.getEncryptedPreferences();
    }

}
