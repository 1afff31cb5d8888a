// The application under Robolectric (its test lifecycle takes Test<Application> in place of the
// manifest's MyApplication): the app itself, started as Android starts it, with the device's
// keystore stand-in registered first and the manifest's content providers (androidx.startup,
// Firebase, Facebook), which Robolectric does not start by itself, created before onCreate. Each
// test is a new process to the app: the static state of the one before is dropped.
package com.fentetro.bapp;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.Settings;

import standin.AndroidKeyStoreStandIn;

public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        preferences = null;
        unnamed.DatabaseManager.instance = null;
        AndroidKeyStoreStandIn.register();
        // the device's id, which Robolectric leaves empty
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e7b3c9d2f4e60");
        try {
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
