// The application under Robolectric (its test lifecycle takes Test<Application> in place of the
// manifest's MyApplication): the app itself, started as Android starts it, with the device's
// keystore stand-in registered first and the manifest's content providers (androidx.startup,
// Firebase, Facebook), which Robolectric does not start by itself, created before onCreate.
package com.fentetro.bapp;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import standin.AndroidKeyStoreStandIn;

public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreStandIn.register();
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
