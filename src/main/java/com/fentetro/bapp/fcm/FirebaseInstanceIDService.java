/*
 * Stores each refreshed messaging token in the app's encrypted preferences under "regid" and sets
 * the integer flag "dainviare" to 1 beside it. Incoming messages are handled by the parent
 * service.
 */
package com.fentetro.bapp.fcm;

import android.content.SharedPreferences;

import com.fentetro.bapp.MyApplication;

public class FirebaseInstanceIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        //salvo il token generato
        getAppPreferences().edit().putString("regid", token).apply();

        //segno il token come da inviare
        getAppPreferences().edit().putInt("dainviare", 1).apply();
    }

    /**
     * Casts the application context, so the app must run as MyApplication or this throws
     * ClassCastException.
     */
    public final SharedPreferences getAppPreferences(){return ((MyApplication)FirebaseInstanceIDService.this.getApplicationContext()).getEncryptedPreferences();}

}
