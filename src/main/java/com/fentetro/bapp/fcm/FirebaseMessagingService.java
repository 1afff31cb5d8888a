package com.fentetro.bapp.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;

import com.fentetro.bapp.MyApplication;
import com.fentetro.bapp.R;
import com.fentetro.bapp.main.MainActivity;

import unnamed.az2;
import unnamed.k6;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    public String tag = FirebaseMessagingService.class.getSimpleName();

    public NotificationManager notificationManager;

    @Override
    public void i(az2 remoteMessage) {
        //Log di debug
        Log.d(tag, "From: " + remoteMessage.F());

        // A notification is shown only when "notificationnew" is true, which is also the default
        // when unset; "last" is reset to 0 after every message either way.
        if(((MyApplication)FirebaseMessagingService.this.getApplicationContext()).getPreferences().getBoolean("notificationnew",true)){

            // A non-empty E() wins; G() is checked only when E() is empty, and if G() is null too
            // nothing is shown.
            if(remoteMessage.E().size() > 0){
                Log.d(tag, "Message data payload: " + remoteMessage.E());


                    String title = remoteMessage.E().get("title");
                    String message = remoteMessage.E().get("body");

                    showNotification(title, message);




            } else if(remoteMessage.G() != null){
                Log.d(tag, "Message Notification Body: " + remoteMessage.G().a());

                String title = remoteMessage.G().b();
                String message = remoteMessage.G().a();
                showNotification(title, message);
            }
        }
        ((MyApplication)FirebaseMessagingService.this.getApplicationContext()).getPreferences().edit().putLong("last", 0).apply();
    }

    /**
     * Always posts under id 1, so each message replaces the previous notification instead of
     * adding another.
     */
    public final void showNotification(String title, String message){
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // These flags bring an existing MainActivity to the top instead of stacking a new copy.
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);


        k6.e notificationBuilder = new k6.e(this, getString(R.string.app_name));

        notificationBuilder.A(System.currentTimeMillis());
        notificationBuilder.u(R.drawable.ic_notification);

        notificationBuilder.k(title);

        k6.c bigStyle = new k6.c();
        bigStyle.h(message);

        notificationBuilder.w(bigStyle);
        notificationBuilder.j(message);
        notificationBuilder.x(title);

        notificationBuilder.v(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.i(resultPendingIntent);

        // Build the notification and issues it with notification manager.
        notificationManager.notify(1, notificationBuilder.b());
    }


}
