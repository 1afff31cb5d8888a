package com.fentetro.bapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.fentetro.bapp.communication.SyncService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.GatewayServer;

/** What the tests share: the server stand-in, and a hand that runs what the app started. */
public final class AppDriver {

    private static GatewayServer server;

    private AppDriver() {
    }

    /** The server stand-in, started once, with the app pointed at it. */
    public static synchronized GatewayServer server() {
        if (server == null) {
            server = GatewayServer.start(0);
        }
        System.setProperty("bapp.gateway", server.url());
        return server;
    }

    /**
     * A user registered and activated on the server stand-in from this phone, and stored on the
     * phone as activation leaves it (user id, e-mail, device id); the next Init brings the settings.
     * Returns the user id.
     */
    public static String activatedUser(String email) throws Exception {
        String device = Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID);
        post("pTipAction=putUserData&txtLogin=" + email + "&txtDevice=" + device
                + "&pCodApp=YOUR_APP_CODE&txtName=Mario&txtSurname=Rossi&txtCell=%2B393331234567");
        JSONObject reply = new JSONObject(post("pTipAction=Validate&txtLogin=" + email + "&txtDevice=" + device
                + "&pCodApp=YOUR_APP_CODE&txtDeviceSel=&validate=" + server().lastCode(email)));
        String userId = reply.getJSONObject("Parameters").getString("01");
        prefs().edit().putString("pUserId", userId).putString("email", email).putString("myIMEI", device)
                .putString("newIMEI", device).putString("codapp", "YOUR_APP_CODE").putInt("dainviare", 2).commit();
        return userId;
    }

    /** A form posted to the server stand-in, as the app posts one; returns the reply. */
    public static String post(String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().url() + "/Dashboard/EWSGateway").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return ((MyApplication) app()).getEncryptedPreferences();
    }

    /**
     * Runs the main looper and each SyncService request that the app started (the service posts to
     * the server stand-in and answers through its ResultReceiver), until nothing is left to run.
     */
    public static void settle() {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app()).getNextStartedService();
            if (service == null) {
                return;
            }
            if (SyncService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildIntentService(SyncService.class, service).handleIntent();
            }
        }
    }
}
